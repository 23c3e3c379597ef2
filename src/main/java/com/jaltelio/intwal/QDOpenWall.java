/*
 * An Activity that shows an IntWaWebLayout with its spinner on and loads the page named by the
 * "url" extra. The most recently created wall is kept in a static field so other classes can reach
 * it. Back presses go through the web history first.
 */
package com.jaltelio.intwal;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

//应用墙的入口:宿主app用 Intent 的 "url" 参数传入墙页面的地址
public class QDOpenWall extends Activity
{
    private static QDOpenWall instance = null;
    private IntWaWebLayout layout;

    public static QDOpenWall getInstance()
    {
        return instance;
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        instance = this;
        layout = new IntWaWebLayout(this);
        setContentView(layout);
        setLoading(true);
        layout.m_webView.loadUrl(getIntent().getStringExtra("url"));
    }

    public void setLoading(boolean loading)
    {
        layout.loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    //后退键在墙里面返回上一页
    public void onBackPressed()
    {
        layout.goback();
    }

    protected void onDestroy()
    {
        // The field is cleared only if it still holds this wall, so destroying an older wall does
        // not drop a newer one.
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
