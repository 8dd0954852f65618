/*
 * Looks up resource ids by name at run time in the package of a stored Context, so code can refer
 * to layouts, strings, drawables and other resources without compile-time R references. init must
 * be called with a non-null context first; until then every lookup returns 0, or null for the
 * styleable array. Each typed lookup goes through Resources.getIdentifier, which also returns 0
 * when no resource has that name, so callers cannot tell the two cases apart. The styleable
 * lookups instead read fields of the package's generated R$styleable class by reflection.
 */
package com.mitetor;

import android.content.Context;
import android.content.res.Resources;

import java.lang.reflect.Field;

public class ResourceUtils {
    /**
     * Shared by all lookups; its package name decides which package is searched.
     */
    private static Context context;

    /**
     * A null argument is ignored, so an earlier context stays in place, while a non-null one
     * replaces it.
     */
    public static void init(Context ctx) {
        if (ctx != null) {
            context = ctx;
        }

    }

    public static int getLayoutId(String name) {
        if (null == context) {
            return 0;
        } else {
            Resources resources = context.getResources();
            String packageName = context.getPackageName();
            return resources.getIdentifier(name, "layout", packageName);
        }
    }

    /**
     * For example, the ulu_no_network lookup in LoginController yields 0 if that string is not
     * defined in the package.
     */
    public static int getStringId(String name) {
        if (null == context) {
            return 0;
        } else {
            Resources resources = context.getResources();
            String packageName = context.getPackageName();
            return resources.getIdentifier(name, "string", packageName);
        }
    }

    public static int getDrawableId(String name) {
        if (null == context) {
            return 0;
        } else {
            Resources resources = context.getResources();
            String packageName = context.getPackageName();
            return resources.getIdentifier(name, "drawable", packageName);
        }
    }

    public static int getMipmapId(String name) {
        if (null == context) {
            return 0;
        } else {
            Resources resources = context.getResources();
            String packageName = context.getPackageName();
            return resources.getIdentifier(name, "mipmap", packageName);
        }
    }

    public static int getStyleId(String name) {
        if (null == context) {
            return 0;
        } else {
            Resources resources = context.getResources();
            String packageName = context.getPackageName();
            return resources.getIdentifier(name, "style", packageName);
        }
    }

    public static int getViewId(String name) {
        if (null == context) {
            return 0;
        } else {
            Resources resources = context.getResources();
            String packageName = context.getPackageName();
            return resources.getIdentifier(name, "id", packageName);
        }
    }

    public static int getColorId(String name) {
        if (null == context) {
            return 0;
        } else {
            Resources resources = context.getResources();
            String packageName = context.getPackageName();
            return resources.getIdentifier(name, "color", packageName);
        }
    }

    public static int getDimenId(String name) {
        if (null == context) {
            return 0;
        } else {
            Resources resources = context.getResources();
            String packageName = context.getPackageName();
            return resources.getIdentifier(name, "dimen", packageName);
        }
    }

    public static int getAnimId(String name) {
        if (null == context) {
            return 0;
        } else {
            Resources resources = context.getResources();
            String packageName = context.getPackageName();
            return resources.getIdentifier(name, "anim", packageName);
        }
    }


    /**
     * Reads the int array field of that name from the app's R$styleable class; any failure, such
     * as a missing class or field, returns null.
     */
    public final static int[] getStyleableArray(String name) {
        try {
            if (null == context) {
                return null;
            } else {
                String clsName = context.getPackageName() + ".R$styleable";
                Field field = Class.forName(clsName).getDeclaredField(name);
                // The field is static, so null is passed as the instance.
                return (int[]) field.get(null);
            }
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Reads a single styleable index. Any failure returns 0, which is also a valid index, so a
     * failed lookup looks the same as index 0.
     */
    public final static int getStyleableInt(String name) {
        try {
            if (null == context) {
                return 0;
            } else {
                String clsName = context.getPackageName() + ".R$styleable";
                Field field = Class.forName(clsName).getDeclaredField(name);
                // Unboxing needs the field to hold an int; an array-typed field throws
                // ClassCastException, which the catch turns into 0.
                return (Integer) field.get(null);
            }
        } catch (Throwable e) {
            return 0;
        }
    }

}
