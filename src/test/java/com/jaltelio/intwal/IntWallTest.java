/*
 * Robolectric tests that drive the wall end to end against a real local HTTP server. Each test
 * serves a fresh temporary folder on a free port, opens QDOpenWall on wall.html and keeps its
 * layout and WebView. Downloads start through the "intwal" JavaScript object, as page script would
 * start them, and real worker threads fetch over HTTP. idleUntil waits for a task state and then
 * runs the main looper so queued handler messages take effect. Results are read from shadows:
 * toasts, notifications, broadcasts and started activities.
 */
package com.jaltelio.intwal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import wallserver.WallFileServer;

@RunWith(RobolectricTestRunner.class)
public class IntWallTest
{
    private static final String PKG = "com.example.game";
    private HttpServer server;
    private File folder;
    private QDOpenWall wall;
    private IntWaWebLayout layout;
    private WebView webView;

    @Before
    public void openWall() throws Exception
    {
        folder = Files.createTempDirectory("served").toFile();
        // Port 0 lets the system pick a free port, which address reads back.
        server = WallFileServer.start(0, folder);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QDOpenWall.class).putExtra("url", address("wall.html"));
        wall = Robolectric.buildActivity(QDOpenWall.class, intent).setup().get();
        // setContentView makes the layout the only child of the content frame.
        layout = (IntWaWebLayout) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0);
        webView = layout.m_webView;
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    private String address(String name)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private byte[] serve(String name, int size) throws Exception
    {
        byte[] data = new byte[size];
        // Seeding with the size makes each file's bytes repeatable.
        new Random(size).nextBytes(data);
        Files.write(new File(folder, name).toPath(), data);
        return data;
    }

    //网页调用 JavaScript 接口
    private void tap(String name)
    {
        ((IntWaWebLayout) shadowOf(webView).getJavascriptInterface("intwal")).download("App", address(name), PKG);
    }

    private HttpDownloader task(String name)
    {
        // For a file name that has already been tapped, this returns the existing task and never
        // uses the null callback, so call it only after tap.
        return TaskManager.getInstance().obtainTask(wall, null, address(name), PKG);
    }

    private static void idleUntil(BooleanSupplier done) throws Exception
    {
        // Polls up to 300 times at 50 ms, 15 seconds in all, then fails if the condition still
        // does not hold. The looper is idled only afterwards, because worker threads run for real
        // while main-thread messages wait until idled.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification[] notifications()
    {
        return shadowOf((NotificationManager) wall.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().toArray(new Notification[0]);
    }

    private void assertInstallPrompt(String name)
    {
        // getNextStartedActivity consumes one started activity, so checking twice needs two
        // install starts.
        Intent install = shadowOf(wall).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/DownloadWall/" + name));
    }

    @Test
    public void openWallLoadsPageAndHidesLoadingWhenDone()
    {
        assertEquals(address("wall.html"), shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getBlockNetworkImage());
        assertEquals(View.VISIBLE, layout.loadingView.getVisibility());
        // Progress 20 alone leaves the spinner up. Only the finished page hides it and unblocks
        // images.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 20);
        assertEquals(View.VISIBLE, layout.loadingView.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, address("wall.html"));
        assertEquals(View.GONE, layout.loadingView.getVisibility());
        assertFalse(webView.getSettings().getBlockNetworkImage());
    }

    @Test
    public void linkOpensInTheSameWebView()
    {
        webView.setVisibility(View.GONE);
        // A link must be handled in the same WebView and must bring a hidden WebView back.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, address("game.html")));
        assertEquals(address("game.html"), shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void failedPageAlertsThenGoesBackOrCloses()
    {
        shadowOf(webView).pushEntryToHistory(address("wall.html"));
        shadowOf(webView).pushEntryToHistory(address("game.html"));
        // With two history entries, OK on the first error goes back and shows the page again. The
        // second error finds no history left and finishes the wall, leaving the WebView hidden.
        for (int i = 0; i < 2; i++) {
            shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", address("game.html"));
            assertEquals(View.GONE, webView.getVisibility());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("打开页面失败,当前网络不给力,请调整网络环境！", shadowOf(dialog).getMessage());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i == 1, wall.isFinishing());
            assertEquals(i == 1 ? View.GONE : View.VISIBLE, webView.getVisibility());
        }
    }

    @Test
    public void downloadFromThePageSavesAndOffersInstall() throws Exception
    {
        byte[] data = serve("game.apk", 200000);
        tap("game.apk");
        shadowOf(Looper.getMainLooper()).idle();
        // The start toast and one notification are expected as soon as the tap's messages run.
        assertEquals("App 开始下载...", ShadowToast.getTextOfLatestToast());
        assertEquals(1, notifications().length);
        HttpDownloader task = task("game.apk");
        idleUntil(() -> task.getState() == 5);
        // Only the last progress broadcast is checked; it must name the package and report 100.
        Intent progress = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "qidian.down.action".equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals(PKG, progress.getStringExtra("name"));
        assertEquals(100f, progress.getFloatExtra("progress", 0), 0);
        assertArrayEquals(data, Files.readAllBytes(new File(task.getSaveDir(), "game.apk").toPath()));
        assertInstallPrompt("game.apk");
        assertEquals(0, notifications().length);
        // The package name must end up in the Base64 text of .downName.txt on external storage.
        assertTrue(Utils.decodeSigned(Utils.readSdFile(wall, ".downName.txt", "test")).contains(PKG));
    }

    @Test
    public void tapAgainWhileDownloadingOrAfterIt() throws Exception
    {
        Files.copy(new File("target/resources.ap_").toPath(), new File(folder, "tap.apk").toPath());
        tap("tap.apk");
        // The second tap comes while the first download is running, so it must only show the
        // "正在下载" toast.
        tap("tap.apk");
        assertTrue(ShadowToast.showedToast("App 正在下载"));
        idleUntil(() -> task("tap.apk").getState() == 5);
        assertInstallPrompt("tap.apk");
        // A tap after completion must lead to another install prompt.
        tap("tap.apk");
        shadowOf(Looper.getMainLooper()).idle();
        assertInstallPrompt("tap.apk");
    }

    @Test
    public void cancelFromNotificationThenResume() throws Exception
    {
        // 4 << 20 is 4194304 bytes, split across the worker ranges.
        byte[] data = serve("big.apk", 4 << 20);
        tap("big.apk");
        HttpDownloader task = task("big.apk");
        synchronized (task) { //下载线程各写完一块就在这里等着,取消前下载不完
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            // The notification's content intent carries the task's notify id as a string and opens
            // the confirmation Activity.
            Intent open = shadowOf(notifications()[0].contentIntent).getSavedIntent();
            assertEquals(task.getNotifyId() + "", open.getStringExtra("NOTID"));
            QDAlertActivity alert = Robolectric.buildActivity(QDAlertActivity.class, open).setup().get();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(alert.isFinishing());
            // Confirming must leave the task in state 4 and remove its notification.
            assertEquals(4, task.getState());
            assertEquals(0, notifications().length);
        }
        // Once the lock is released, each worker adds its pending chunk, stores its offset, sees
        // state 4 and stops. This wait lets that happen before partial is read.
        Thread.sleep(1200);
        long partial = task.downloadedSize;
        assertTrue(partial > 0 && partial < data.length);
        // A second tap resumes: downloadedSize must not fall below what was already done, and the
        // finished file must still match byte for byte.
        tap("big.apk");
        assertTrue(task.downloadedSize >= partial);
        idleUntil(() -> task.getState() == 5);
        assertArrayEquals(data, Files.readAllBytes(new File(task.getFilePath()).toPath()));
    }

    @Test
    public void badAddressAndMissingFileOnlyToast() throws Exception
    {
        // The two taps cover a bad address and a 404 from the server; each must end in its own
        // toast and leave no notification.
        tap("game.zip");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("App 获取下载地址出错", ShadowToast.getTextOfLatestToast());
        tap("missing.apk");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("App找不到下载的资源", ShadowToast.getTextOfLatestToast());
        assertEquals(0, notifications().length);
    }

    @Test
    public void unreadableStoredTextDecodesToTheEmptyLiteral()
    {
        // assertSame rather than assertEquals, because callers compare the result with ==.
        assertSame("", Utils.decodeSigned("not base64!"));
    }
}
