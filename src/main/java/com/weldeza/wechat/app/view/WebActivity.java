/*
 * Hosts a WebView for the page named by the web_title and web_url extras, with JavaScript on and a
 * bridge object exposed to the page as AndroidWebView. File inputs on the page go through
 * onShowFileChooser, which stores the page's callback and starts a system chooser for images or
 * videos. onActivityResult routes each result back to whichever stored callback exists by request
 * code and then clears it, so each callback is answered once. A weixin pay URL is handed to an
 * outside app, payFinish returns an order id to the caller, and the back key walks the web history
 * before closing.
 */
package com.weldeza.wechat.app.view;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.util.LogUtil;

public class WebActivity extends BaseActivity
{
    // webview
    private WebView webView;

    // title
    private String title;

    // 加载网址
    private String url;

    /**
     * uploadMessage takes a single Uri and uploadMessageAboveL an array; a stored callback must
     * get exactly one onReceiveValue and is then set to null.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageAboveL;

    /**
     * Used as the answer when a code-100 result comes back OK with no Intent.
     */
    private Uri cameraImageUri;

    private boolean isVideoChooser = false;

    /**
     * Acts only for request code 100 with an array callback pending. On OK with three clip items
     * the array holds three Uris, but a non-null data string then replaces it with a one-element
     * array; a cancelled result passes null, which WebView treats as no file.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleUploadResult(int requestCode, int resultCode, Intent data)
    {
        LogUtil.logInfo("onActivityResultAboveL requestCode = " + requestCode);
        LogUtil.logInfo("onActivityResultAboveL resultCode = " + resultCode);

        if (requestCode != 100 || uploadMessageAboveL == null)
        {
            return;
        }

        Uri[] uris = null;
        if (resultCode == RESULT_OK)
        {
            if (data == null)
            {
                uris = new Uri[]{cameraImageUri};
            }
            else
            {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                if (clipData != null)
                {
                    uris = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++)
                    {
                        ClipData.Item item = clipData.getItemAt(i);
                        uris[i] = item.getUri();
                    }
                }

                if (dataString != null)
                {
                    uris = new Uri[]{Uri.parse(dataString)};
                }
            }
        }

        LogUtil.logInfo("mUploadCallbackAboveL.onReceiveValue = " + uris);

        uploadMessageAboveL.onReceiveValue(uris);
        uploadMessageAboveL = null;
    }

    // JS交互
    private class JsBridge
    {
        @JavascriptInterface
        public void closeWindow()
        {
            finish();
        }

        @JavascriptInterface
        public void showChannel()
        {

        }

        @JavascriptInterface
        public void payFinish(String orderId)
        {
            Intent intent = new Intent();
            intent.putExtra("order_id", orderId);

            // Result code 100 with the order_id extra reaches whichever activity started this one
            // for a result.
            setResult(100, intent);

            finish();
        }
    }

    private void initWebView()
    {
        setTitleText(title);

        // The refresh button appears only for the feedback title and reloads the starting URL, not
        // the page now shown.
        if (TextUtils.equals("意见反馈", title))
        {
            TextView refreshBtn = findViewById(R.id.tv_operation);
            refreshBtn.setText("刷新");
            refreshBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    webView.loadUrl(url);
                }
            });
        }

        webView = findViewById(R.id.web_view);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.loadUrl(url);
        webView.addJavascriptInterface(new JsBridge(), "AndroidWebView");

        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onReceivedTitle(WebView view, String title)
            {
                super.onReceivedTitle(view, title);

                LogUtil.logInfo("onReceivedTitle url = " + view.getUrl());
                LogUtil.logInfo("onReceivedTitle title = " + title);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
            {
                LogUtil.logInfo("onShowFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)");

                // The callback is stored before the chooser starts; returning true tells WebView
                // the app will answer it later through onActivityResult.
                uploadMessageAboveL = filePathCallback;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    String[] mimeTypes = fileChooserParams.getAcceptTypes();
                    // Only the first accepted type is checked: "video/mp4" gives a video chooser,
                    // while "image/png" gives an image chooser.
                    if (mimeTypes[0].contains("video"))
                    {
                        isVideoChooser = true;
                    }
                    else
                    {
                        isVideoChooser = false;
                    }
                }
                WebActivity.this.openFileChooser();

                return true;
            }
        });
        webView.getSettings().setDefaultTextEncodingName("utf-8");

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            @TargetApi(Build.VERSION_CODES.KITKAT)
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // The pay URL is opened with ACTION_VIEW; if no app can handle it the exception is
                // only printed, and the activity finishes in both cases. Returning true stops
                // WebView from loading the URL itself.
                if (url.startsWith("weixin://wap/pay?"))
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try
                    {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        e.printStackTrace();
                    }

                    finish();

                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    private void openFileChooser()
    {
        LogUtil.logInfo("choseSinglePicFor5");

        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType(isVideoChooser ? "video/*" : "image/*");

        //选择图片
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, galleryIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        // Request code 1002 is the case in onActivityResult that answers the array callback stored
        // by onShowFileChooser.
        startActivityForResult(chooserIntent, 1002);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        LogUtil.logInfo("onActivityResult requestCode = " + requestCode);
        LogUtil.logInfo("onActivityResult resultCode = " + resultCode);
        LogUtil.logInfo("onActivityResult data = " + data);

        if (data != null)
        {
            LogUtil.logInfo("onActivityResult data.getData() = " + data.getData());
        }

        // With no pending callback there is nothing to answer, so the result is ignored.
        if (uploadMessage == null && uploadMessageAboveL == null)
        {
            return;
        }

        switch (requestCode)
        {
            case 100:
            {
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();

                // The array callback is handed to handleUploadResult; only the single-Uri callback
                // is answered here, falling back to cameraImageUri when no data came back.
                if (uploadMessageAboveL != null)
                {
                    handleUploadResult(requestCode, resultCode, data);
                    return;
                }
                else
                {
                    if (uploadMessage == null)
                    {
                        return;
                    }

                    if (result == null)
                    {
                        result = cameraImageUri;
                    }

                    LogUtil.logInfo("PHOTO_REQUEST mUploadMessage.onReceiveValue = " + result);

                    uploadMessage.onReceiveValue(result);
                    uploadMessage = null;
                }

                break;
            }

            case 120:
            {
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();

                // On OK the array callback gets one element, which is null if no data came back;
                // on cancel it gets an empty array. The single-Uri callback gets Uri.EMPTY on
                // cancel.
                if (uploadMessageAboveL != null)
                {
                    if (resultCode == RESULT_OK)
                    {
                        LogUtil.logInfo("mUploadMessage.onReceiveValue1 RESULT_OK = " + result);
                        uploadMessageAboveL.onReceiveValue(new Uri[]{result});
                    }
                    else
                    {
                        LogUtil.logInfo("mUploadMessage.onReceiveValue1 = " + result);
                        uploadMessageAboveL.onReceiveValue(new Uri[]{});
                    }

                    uploadMessageAboveL = null;
                    return;
                }
                else
                {
                    if (uploadMessage == null)
                    {
                        return;
                    }
                    if (resultCode != RESULT_OK)
                    {
                        LogUtil.logInfo("mUploadMessage.onReceiveValue2 = " + result);
                        uploadMessage.onReceiveValue(Uri.EMPTY);
                    }
                    else
                    {
                        LogUtil.logInfo("mUploadMessage.onReceiveValue2 RESULT_OK = " + result);
                        uploadMessage.onReceiveValue(result);
                    }

                    uploadMessage = null;
                }

                break;
            }

            case 1001:
            {
                // This code answers only the single-Uri callback.
                if (uploadMessage == null)
                {
                    return;
                }

                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                LogUtil.logInfo("mUploadMessage.FILECHOOSER_RESULTCODE result = " + result);

                uploadMessage.onReceiveValue(result);
                uploadMessage = null;

                break;
            }

            case 1002:
            {
                if (uploadMessageAboveL == null)
                {
                    return;
                }

                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                LogUtil.logInfo("mUploadMessage.FILECHOOSER_RESULTCODE_FOR_ANDROID_5 result = " + result);

                // Only data.getData() is read, so a multi-item selection passes on at most one
                // Uri; a cancel or missing data gives an empty array.
                if (result != null)
                {
                    uploadMessageAboveL.onReceiveValue(new Uri[]{result});
                }
                else
                {
                    uploadMessageAboveL.onReceiveValue(new Uri[]{});
                }

                uploadMessageAboveL = null;

                return;
            }

            default:
            {
                return;
            }
        }

        // Reached only after cases 100 and 120 break.
        uploadMessage = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        title = getIntent().getStringExtra("web_title");
        url = getIntent().getStringExtra("web_url");

        initWebView();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first steps through the WebView history; with nothing left it finishes and returns
        // false, so default handling also sees the key, as it does for every other key.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (webView.canGoBack())
            {
                webView.goBack();
                return true;
            }
            else
            {
                finish();
            }
        }

        return false;
    }
}
