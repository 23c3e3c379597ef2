/*
 * Hides the layout's loading view once WebView progress passes 20 of 100, before the page has
 * finished.
 */
package com.jaltelio.intwal;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

//Webview支持进度条的设置
class WallChromeClient extends WebChromeClient {
 final IntWaWebLayout layout;

 WallChromeClient(IntWaWebLayout webLayout) {
		    layout = webLayout;
	}

	public void onProgressChanged(WebView view, int newProgress) {
        if(newProgress > 20) 
          layout.loadingView.setVisibility(View.GONE);
    }
}
