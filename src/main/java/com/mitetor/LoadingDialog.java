/*
 * A dialog that shows only a ProgressBar, in the given theme, and that cannot be cancelled.
 */
package com.mitetor;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * SDK 的加载框，在每个网络请求前后显示和关闭
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        setContentView(new ProgressBar(context));
        setCancelable(false);
    }
}
