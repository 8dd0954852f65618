/*
 * Shows a non-cancellable prompt offering to bind an email, with a "don't show again" checkbox.
 * Choosing bind opens the email-entry dialog from the manager's forget-password instance and
 * passes on the listener and type stored here. Choosing continue closes the prompt and finishes
 * the activity after recording a bound flag derived from the checkbox. The checkbox keeps its
 * ticked state as a Boolean in its view tag, so the continue handler reads it from the tag rather
 * than from a field.
 */
package com.mitetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

public class BidEmailDialog {

    private AlertDialog promptDialog;

    private AlertDialog secondaryDialog;

    private int type = 0;

    private Activity activity;

    private JSONObject response;

    private int status;

    private LoadingDialog loadingDialog;

    private ImageView checkBox;

    private String pendingTitle = "";

    private String pendingText = "";

    private String message;

    private ULULoginListener listener;

    public BidEmailDialog(Activity activity, LoadingDialog loadingDialog) {
        this.activity = activity;
        this.loadingDialog = loadingDialog;
    }


    /**
     * Keeps type and listener in fields so the bind handler can forward them when it opens the
     * email dialog.
     */
    public void showBindPromptDialog(ULULoginListener listener, int type) {
        this.type = type;
        this.listener = listener;
        ScreenAdapter.adaptScreen(activity, activity.getApplication());
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View dialogView = inflater.inflate(ResourceUtils.getLayoutId("ulu_prompt"), null); // 弹窗界面

        // 获取dialog控件id
        TextView tv_prompt_bind = dialogView.findViewById(ResourceUtils.getViewId("tv_prompt_bind"));
        TextView tv_prompt_continue = dialogView.findViewById(ResourceUtils.getViewId("tv_prompt_continue"));
        final ImageView checkBox = dialogView.findViewById(ResourceUtils.getViewId("iv_check"));

        builder.setView(dialogView);
        promptDialog = builder.create();
        // Both flags are cleared, so neither the back key nor an outside tap closes the prompt;
        // only the two buttons leave it.
        promptDialog.setCanceledOnTouchOutside(false);
        promptDialog.setCancelable(false);
        promptDialog.show();

        SdkUtils.setDialogSize(promptDialog, activity, 600, 1000);

        // The tag must be set before any click, because both handlers parse it through toString;
        // false means unticked.
        checkBox.setTag(false);
        // 继续游戏
        tv_prompt_continue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismisses, finishes the activity, then stores the inverse of the tag: unticked
                // (false) records binded as true, and ticked (true) records false.
                promptDialog.dismiss();
                activity.finish();
                // 设置界面未选择状态， 默认显示没有绑定
                SdkUtils.setBinded(!Boolean.valueOf(checkBox.getTag().toString()));

            }
        });

        // 绑定邮箱
        tv_prompt_bind.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 跳转到邮箱界面
                MITETORManager.getInstance().getmForgetPassword().showEmailDialog(BidEmailDialog.this.listener, BidEmailDialog.this.type);
                // The email dialog is shown before this prompt is dismissed; in mode 1 its close
                // button can reopen this prompt.
                promptDialog.dismiss();
            }
        });


        // 不再弹窗
        checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Swaps the mipmap image and flips the tag to match, e.g. a false tag shows
                // "ulu__checked" and becomes true.
                if (Boolean.valueOf(checkBox.getTag().toString())) {
                    checkBox.setImageResource(ResourceUtils.getMipmapId("ulu__checkbox"));
                    checkBox.setTag(false);
                } else {
                    checkBox.setImageResource(ResourceUtils.getMipmapId("ulu__checked"));
                    checkBox.setTag(true);
                }

            }
        });
    }

}
