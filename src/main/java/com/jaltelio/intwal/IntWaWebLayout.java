/*
 * Builds the wall's view: a JavaScript-enabled WebView that starts with network images blocked,
 * with a centered ProgressBar over it. The layout exposes itself to page scripts as "intwal" so
 * the page can start downloads. The WebView and chrome clients receive this layout, and goback
 * walks the web history before closing the Activity.
 */
package com.jaltelio.intwal;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Map;

//墙的界面:网页和加载进度条;网页通过 JavaScript 接口 "intwal" 开始下载
public class IntWaWebLayout extends FrameLayout
{
    Context context;
    WebView m_webView;
    View loadingView;
    boolean pageLoaded = false;
    private final Map<String, DownloadController> controllers = new HashMap<String, DownloadController>();

    public IntWaWebLayout(Context con)
    {
        super(con);
        context = con;
        m_webView = new WebView(con);
        m_webView.getSettings().setJavaScriptEnabled(true);
        m_webView.getSettings().setBlockNetworkImage(true);
        m_webView.setWebViewClient(new WallWebViewClient(this));
        m_webView.setWebChromeClient(new WallChromeClient(this));
        m_webView.addJavascriptInterface(this, "intwal");
        addView(m_webView);
        loadingView = new ProgressBar(con);
        // The ProgressBar is added second, so it draws on top of the page.
        addView(loadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Page script calls this on a WebView background thread, not the UI thread.
     */
    @JavascriptInterface
    public void download(String appName, String apkUrl, String packageName)
    {
        // There is one controller per APK URL. A later call with the same URL reuses that
        // controller, keeping the first appName and packageName.
        DownloadController controller = controllers.get(apkUrl);
        if (controller == null) {
            controller = new DownloadController(context, appName, apkUrl, packageName);
            controllers.put(apkUrl, controller);
        }
        controller.startDownload();
    }

    public void goback()
    {
        if (m_webView.canGoBack()) {
            m_webView.goBack();
            // Shows the page again in case it had been hidden.
            m_webView.setVisibility(View.VISIBLE);
        } else {
            ((Activity) context).finish();
        }
    }
}
