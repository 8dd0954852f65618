/*
 * Shows a web page passed in the launching intent's url extra, titled from its tittle extra. When
 * a page under the community address finishes loading, it builds one JSON object of role, session
 * and device details and passes it to the page's getUserInfo function; userInfoSent stops repeats
 * within this activity. The chrome client shows JavaScript alerts as dialogs and opens image
 * pickers, whose results come back through onActivityResult into whichever file callback is
 * waiting. Back navigation walks the WebView history before closing the screen.
 */
package com.mitetor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class WebviewActivity extends Activity {
    private WebView webView;
    private String quotedUserInfo;
    private String userInfoJson;
    /**
     * Pending file callbacks: this single-Uri one for the pre-Lollipop path, the array one below
     * for onShowFileChooser; each is cleared once answered.
     */
    private ValueCallback<Uri> filePathCallback;
    private ValueCallback<Uri[]> filePathCallbackLollipop;
    private TextView titleView;
    /**
     * Set once the user info reaches a community page; later page loads in this activity do not
     * resend it.
     */
    private boolean userInfoSent;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.ulu_web);
        webView = findViewById(R.id.user_webview);
        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url);

        webView.getSettings().setJavaScriptEnabled(true); //允许WebView使用JavaScript
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBlockNetworkImage(false);
        //解决webview 在android 5.0上默认不加载http和https混合内容问题：兼容模式放行http图片等被动内容，http脚本仍被拦下，读不到页面里的token
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        titleView = findViewById(R.id.tv_user_agreement);
        titleView.setText(getIntent().getStringExtra("tittle"));
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //返回时先在webview的历史中回退，没有历史时才退出整个页面
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    WebviewActivity.this.finish();
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                ULULogger.getInstance().debug(WebviewActivity.class.getSimpleName(),"url.equals(HttpUtlis.ULU_QUESTION)=="+ url.equals(HttpUtils.communityUrl));
                // Requires a matching scheme, host, port and path prefix, so only pages under the
                // community address get the session details.
                if (isCommunityPage(url)) {
                    if (!userInfoSent){
                        try {
                            // Starts from the stored role JSON; a malformed string throws
                            // JSONException and nothing is sent, leaving userInfoSent false so the
                            // next community page load tries again.
                            JSONObject userInfo = new JSONObject(SdkUtils.getUluRole());
                            userInfo.put("uid",SdkUtils.getUid());
                            userInfo.put("clientId",SdkUtils.getClientId());
                            userInfo.put("token",SdkUtils.getAccessToken());
                            // The channel_id meta-data must parse as an integer; parseInt throws
                            // NumberFormatException otherwise.
                            userInfo.put("channelId",Integer.parseInt(DeviceInfo.getMetaData(WebviewActivity.this,"channel_id")));
                            userInfo.put("gameVersion",SdkUtils.getVersionName(WebviewActivity.this,false));
                            userInfo.put("deviceName",android.os.Build.DEVICE);
                            userInfo.put("language",DeviceInfo.getLanguage(WebviewActivity.this));
                            userInfo.put("sysVersion",Build.VERSION.RELEASE+"");
                            userInfo.put("sdkVersion",SdkUtils.getVersionName(WebviewActivity.this,true));
                            userInfoJson =userInfo.toString();

                            // The payload holds the access token, so only its length is logged
                            ULULogger.getInstance().debug(WebviewActivity.class.getSimpleName(),"string1 length==="+userInfoJson.length());

                            // A quoted JavaScript string, run as it is: no character of the payload can end it
                            quotedUserInfo = JSONObject.quote(userInfoJson);
                            ULULogger.getInstance().debug(WebviewActivity.class.getSimpleName(),"string length==="+quotedUserInfo.length());
                            webView.evaluateJavascript("getUserInfo(" + quotedUserInfo + ")", null);
                            // Flips false to true, so the payload goes out at most once per
                            // activity.
                            userInfoSent =!userInfoSent;

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this same WebView and true is returned, so navigation
                // stays inside the activity.
                view.loadUrl(url);
                return true;
            }
        });

        webView.setWebChromeClient(new WebviewChromeClient());
    }

    /**
     * Compares scheme and host ignoring case and the port exactly, then requires the page path to
     * start with the community path; a null URL on either side, or a page without scheme or host,
     * never matches.
     */
    private boolean isCommunityPage(String url) {
        if (url == null || HttpUtils.communityUrl == null) {
            return false;
        }
        Uri page = Uri.parse(url);
        Uri community = Uri.parse(HttpUtils.communityUrl);
        String scheme = page.getScheme();
        String host = page.getHost();
        if (scheme == null || host == null
                || !scheme.equalsIgnoreCase(community.getScheme())
                || !host.equalsIgnoreCase(community.getHost())
                || page.getPort() != community.getPort()) {
            return false;
        }
        // A missing path on either side counts as empty, so an empty base path accepts every page
        // on that host.
        String basePath = community.getPath() == null ? "" : community.getPath();
        String path = page.getPath() == null ? "" : page.getPath();
        return path.startsWith(basePath);
    }

    //自定义WebChromeClient
    public class WebviewChromeClient extends WebChromeClient {
        // 处理alert方法的回调
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // The dialog cannot be cancelled, so the page's alert stays blocked until OK calls
            // result.confirm().
            new AlertDialog.Builder(WebviewActivity.this)
                    .setTitle("JS提示")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setCancelable(false)
                    .create().show();

            // True tells the WebView this client handles the alert and will confirm it.
            return true;
        }

        public void openImageChooser(ValueCallback<Uri> valueCallback) {
            openImageChooser(valueCallback, "");
        }

        public void openImageChooser(ValueCallback<Uri> valueCallback, String acceptType) {
            filePathCallback = valueCallback;

            Intent intent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            } else {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
            }
            startActivityForResult(Intent.createChooser(intent, "选择图片"), 10003);
        }

        protected void openImageChooserLegacy(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            openImageChooser(valueCallback, acceptType);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // A chooser still pending is answered with null first, so the page is not left waiting
            // when a second chooser opens.
            if (filePathCallbackLollipop != null) {
                filePathCallbackLollipop.onReceiveValue(null);
                filePathCallbackLollipop = null;
            }
            filePathCallbackLollipop = filePathCallback;
            // The intent is built from the page's own file-input parameters.
            Intent intent = fileChooserParams.createIntent();
            try {
                startActivityForResult(Intent.createChooser(intent, "选择图片"), 10004);
            } catch (ActivityNotFoundException e) {
                // Returning false with the callback cleared lets the WebView treat the chooser as
                // not shown.
                filePathCallbackLollipop = null;
                return false;
            }
            return true;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On Lollipop and later only code 10004 is handled and other codes pass silently; below
        // Lollipop code 10003 delivers one Uri and any other code shows an upload-failed toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == 10004) {
                if (null == filePathCallbackLollipop) return;
                // Cancelling or an empty result maps to null, which is then sent as an empty array
                // so the page's chooser still finishes.
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                if (result != null) {
                    filePathCallbackLollipop.onReceiveValue(new Uri[]{result});
                } else {
                    filePathCallbackLollipop.onReceiveValue(new Uri[]{});
                }
                // Clearing it lets the next chooser start without answering a stale callback.
                filePathCallbackLollipop = null;
            }
        } else if (requestCode == 10003) {
            if (null == filePathCallback) return;
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            // Null is passed through on cancel so the older callback still completes.
            filePathCallback.onReceiveValue(result);
            filePathCallback = null;
        } else {
            Toast.makeText(getApplicationContext(), "上传文件失败", Toast.LENGTH_LONG).show();
        }
    }

}
