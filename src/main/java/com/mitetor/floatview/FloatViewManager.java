/*
 * Shows a draggable floating button over an activity and expands it into a side menu. Five views
 * share one LayoutParams in the activity's WindowManager: the full icon, a left and a right menu
 * view, and a left and a right half icon. Moving or snapping therefore moves all five together,
 * and visibility decides which one is seen. init must run first. show reveals the full icon and
 * starts a 5-second timer that swaps it for the half icon on the current side. Touches on the full
 * icon drag it, snap it to an edge and open the menu on a tap, and release removes every view.
 */
package com.mitetor.floatview;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mitetor.R;

import java.lang.reflect.Field;

public class FloatViewManager implements View.OnTouchListener {

    /**
     * Single shared instance, created lazily by getInstance; its fields persist across init calls.
     */
    private static FloatViewManager instance;

    // The side nearby [0=left, 1=right]
    private int sideLeft = 0;
    private int sideRight = 1;
    /**
     * Starts on the right. onTouchUp sets it to whichever edge the icon snapped to, and collapse,
     * hide and the timer use it to pick the left or right views.
     */
    private int side = sideRight;

    private Activity activity;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private int statusBarHeight;

    private ImageView hideIcon;
    private View rightView;
    private RelativeLayout rightMenu;
    private ImageView rightIcon;
    private View leftView;
    private RelativeLayout leftMenu;
    private ImageView leftIcon;
    private int screenWidth;

    /**
     * Created at the end of init and set back to null by release.
     */
    private CountDownTimer hideTimer;
    private View.OnClickListener clickListener;

    private ImageView leftHalfIcon;
    private ImageView rightHalfIcon;

    /**
     * Touch point inside the icon at press time, subtracted from the finger's raw position while
     * dragging so the icon keeps its grab point instead of jumping its corner to the finger.
     */
    private float touchOffsetX, touchOffsetY;
    /**
     * Press and latest finger positions, with the status bar height removed from the Y values; the
     * distance between them decides whether a release counts as a tap.
     */
    private float downRawX, downY, lastRawX, lastY;

    /**
     * Guards show and hide so repeated calls do nothing.
     */
    private boolean shown = false;

    public static FloatViewManager getInstance() {
        if (instance == null) {
            instance = new FloatViewManager();
        }
        return instance;
    }

    private FloatViewManager() {
    }

    public void init(Activity activity, View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        this.activity = activity;
        this.windowManager = this.activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        this.screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.format = PixelFormat.RGBA_8888;
        // FLAG_NOT_FOCUSABLE keeps key input with the activity while the floating views are shown.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        // Starts at the right edge and at half the screen height; all five views use this same
        // params object.
        layoutParams.x = screenWidth;
        layoutParams.y = screenHeight / 2;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        hideIcon = new ImageView(this.activity);
        hideIcon.setImageResource(R.mipmap.ulu_float_btn_hide_icon);
        hideIcon.setOnTouchListener(this);
        rightView = View.inflate(this.activity, R.layout.ulu_right_float_view, null);
        rightMenu = rightView.findViewById(R.id.ff_memu);
        rightIcon = rightView.findViewById(R.id.iv_float);
        rightIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                collapse();
            }
        });
        rightMenu.setOnClickListener(this.clickListener);

        leftView = View.inflate(this.activity, R.layout.ulu_left_float_view, null);
        leftMenu = leftView.findViewById(R.id.ff_memu);
        leftIcon = leftView.findViewById(R.id.iv_float);
        leftIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                collapse();
            }
        });
        leftMenu.setOnClickListener(this.clickListener);

        // Get statusBarHeight only if the activity is not fullscreen
        final int flag = this.activity.getWindow().getAttributes().flags;
        // With a fullscreen activity there is no status bar to subtract, so touch Y values stay
        // raw.
        if ((flag & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            statusBarHeight = 0;
        } else {
            statusBarHeight = getStatusBarHeight(this.activity);
        }

        leftHalfIcon = new ImageView(this.activity);
        leftHalfIcon.setImageResource(R.mipmap.ulu_float_main_icon_half_ls);
        // Tapping a half icon brings back the full icon and restarts the 5-second countdown.
        leftHalfIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                leftHalfIcon.setVisibility(View.GONE);
                hideTimer.cancel();
                hideIcon.setVisibility(View.VISIBLE);
                hideTimer.start();
            }
        });

        rightHalfIcon = new ImageView(this.activity);
        rightHalfIcon.setImageResource(R.mipmap.ulu_float_main_icon_half_rs);
        rightHalfIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rightHalfIcon.setVisibility(View.GONE);
                hideTimer.cancel();
                hideIcon.setVisibility(View.VISIBLE);
                hideTimer.start();
            }
        });
        // All views are added now and hidden, so later code only toggles visibility and updates
        // the shared layout.
        windowManager.addView(leftHalfIcon, layoutParams);
        windowManager.addView(rightHalfIcon, layoutParams);
        leftHalfIcon.setVisibility(View.GONE);
        rightHalfIcon.setVisibility(View.GONE);

        windowManager.addView(hideIcon, layoutParams);
        windowManager.addView(rightView, layoutParams);
        windowManager.addView(leftView, layoutParams);
        rightView.setVisibility(View.GONE);
        leftView.setVisibility(View.GONE);
        hideIcon.setVisibility(View.GONE);
        // The timer must exist before show, collapse or any touch, because they all start or
        // cancel it.
        createTimer();
    }

    /**
     * Runs when the icon inside an open menu is clicked: it closes the menu on the current side
     * and shows the full icon again with a fresh countdown.
     */
    private void collapse() {
        hideIcon.setVisibility(View.VISIBLE);
        hideTimer.start();
        if (side == sideLeft) {
            leftView.setVisibility(View.GONE);
        } else {
            rightView.setVisibility(View.GONE);
        }
    }

    public void show() {
        if (!shown) {
            hideIcon.setVisibility(View.VISIBLE);
            shown = true;
            hideTimer.start();
        }
    }

    /**
     * Only the half icon on the current side is hidden; cancelling the timer stops it from
     * bringing a half icon back.
     */
    public void hide() {
        if (shown) {
            rightView.setVisibility(View.GONE);
            leftView.setVisibility(View.GONE);
            hideIcon.setVisibility(View.GONE);
            if (side == sideLeft) {
                leftHalfIcon.setVisibility(View.GONE);
            } else {
                rightHalfIcon.setVisibility(View.GONE);
            }
            hideTimer.cancel();
            shown = false;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp();
                break;
        }
        // Consuming every event keeps the icon's own click handling out of play; taps are detected
        // in onTouchUp instead.
        return true;
    }

    private void onTouchDown(MotionEvent event) {
        // Cancels the countdown so the icon does not shrink to a half icon while it is held.
        hideTimer.cancel();
        touchOffsetX = event.getX();
        touchOffsetY = event.getY();
        downRawX = event.getRawX();
        downY = event.getRawY() - statusBarHeight;
        lastRawX = event.getRawX();
        lastY = event.getRawY() - statusBarHeight;
    }

    private void onTouchUp() {
        // Automatically snap to the left or to the right
        if (lastRawX < (screenWidth / 2)) {
            layoutParams.x = 0;
            side = sideLeft;
        } else {
            layoutParams.x = screenWidth + 100;
            side = sideRight;
        }
        updateViews();

        // A tap without dragging opens the menu on the current side
        if (Math.abs(lastRawX - downRawX) < 25 && Math.abs(lastY - downY) < 25) {
            if (side == sideLeft) {
                leftView.setVisibility(View.VISIBLE);
                rightView.setVisibility(View.GONE);
            } else {
                rightView.setVisibility(View.VISIBLE);
                leftView.setVisibility(View.GONE);
            }
            hideIcon.setVisibility(View.GONE);
            hideTimer.cancel();
        }
    }

    private void onTouchMove(MotionEvent event) {
        lastRawX = event.getRawX();
        lastY = event.getRawY() - statusBarHeight;
        if (lastRawX != downRawX || lastY != downY) {

        }

        // The position follows the finger minus the grab offset: with an offset of (20, 30) and a
        // finger at (500, 800), the views move to (480, 770).
        layoutParams.x = (int) (lastRawX - touchOffsetX);
        layoutParams.y = (int) (lastY - touchOffsetY);
        updateViews();
    }

    private void updateViews() {
        // All five views share layoutParams, so each must be updated for them to move together.
        // The countdown is then started again, so the half icon appears about 5 seconds after the
        // last update.
        windowManager.updateViewLayout(hideIcon, layoutParams);
        windowManager.updateViewLayout(rightView, layoutParams);
        windowManager.updateViewLayout(leftView, layoutParams);
        windowManager.updateViewLayout(rightHalfIcon, layoutParams);
        windowManager.updateViewLayout(leftHalfIcon, layoutParams);
        hideTimer.start();
    }

    /**
     * Uses the same reflection lookup as SdkUtils: it reads the internal status_bar_height
     * dimension and returns its pixel size, or prints the error and returns 0 if the lookup fails.
     */
    public static int getStatusBarHeight(Activity activity) {
        int statusBarHeight = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = (Integer) field.get(obj);
            statusBarHeight = activity.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    /**
     * Removes all five views at once and drops the WindowManager and timer; init must be called
     * again before show, hide or any touch handling is used.
     */
    public void release() {
        windowManager.removeViewImmediate(hideIcon);
        windowManager.removeViewImmediate(leftView);
        windowManager.removeViewImmediate(rightView);
        windowManager.removeViewImmediate(leftHalfIcon);
        windowManager.removeViewImmediate(rightHalfIcon);
        hideTimer.cancel();
        shown = false;
        windowManager = null;
        hideTimer = null;
    }

    //自定义计时器
    private void createTimer() {
        // Counts 5000 ms with 1-second ticks that do nothing. On finish it hides the full icon and
        // shows the half icon for the current side, which a tap turns back into the full icon.
        hideTimer = new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                hideIcon.setVisibility(View.GONE);
                hideTimer.cancel();
                if (side == sideLeft) {
                    leftHalfIcon.setVisibility(View.VISIBLE);
                } else {
                    rightHalfIcon.setVisibility(View.VISIBLE);
                }
            }
        };
    }
}
