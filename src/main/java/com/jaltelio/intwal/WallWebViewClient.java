/*
 * Keeps link navigation inside the layout's WebView and ties page events to the layout. When a
 * page finishes, it clears QDOpenWall's loading flag, allows network images and hides the spinner.
 * When a load fails, it hides the WebView and shows a dialog whose confirm button goes back.
 */
package com.jaltelio.intwal;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class WallWebViewClient extends WebViewClient {
	final IntWaWebLayout layout;
    WallWebViewClient(IntWaWebLayout webLayout) {
		layout = webLayout;
	}

    // 在点击请求的是链接是才会调用，重写此方法返回true表明点击网页里面的链接还是在当前的widget中继续执行,而不调用其他的浏览器程序来访问
    // 如果改成false的话将加载系统自带的browser，没有点击后退键返回的功能了
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
   	    view.loadUrl(url);
   	    layout.m_webView.setVisibility(View.VISIBLE);
        return true;
    }
   //当WEBVIEW打开完毕以后，再削处进度条
    public void onPageFinished(WebView view, String url){
    	if (QDOpenWall.getInstance()!=null) {
            QDOpenWall.getInstance().setLoading(false);
       }
   	    // Turns network image loading on once the page is done; any block set earlier on these
   	    // settings ends here.
   	    layout.m_webView.getSettings().setBlockNetworkImage(false);
        layout.loadingView.setVisibility(View.GONE);
   	    Logger.log("page.url=" + url);
    }
    //当网络链接不上时通知用户
    public void onReceivedError(WebView view, int errorCode,  
            String description, String failingUrl) {  
    	Logger.log("error=" + errorCode);
    	// pageLoaded is cleared so the layout can tell that the last load failed.
    	layout.pageLoaded = false;
    	layout.m_webView.setVisibility(View.GONE);
        Logger.log("error.url="+failingUrl);
        if (QDOpenWall.getInstance() != null) {
        	QDOpenWall.getInstance().setLoading(false);
        }
        new AlertDialog.Builder(layout.context)
        .setTitle("提示")
        .setMessage("打开页面失败,当前网络不给力,请调整网络环境！")
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton("确认", new GoBackClickListener(this))
        .show();
        layout.loadingView.setVisibility(View.GONE);
      }
}
