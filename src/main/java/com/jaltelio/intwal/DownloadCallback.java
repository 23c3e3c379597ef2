/*
 * Dispatches each numbered message it receives to one DownloadController action. Because the
 * handler is bound to the main looper, those actions run on the UI thread whichever thread sent
 * the message.
 */
package com.jaltelio.intwal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

//把HttpDownloader发来的状态交给DownloadController在主线程处理
public class DownloadCallback extends Handler
{
    private final DownloadController controller;

    public DownloadCallback(DownloadController c)
    {
        super(Looper.getMainLooper());
        controller = c;
    }

    public void handleMessage(Message msg)
    {
        // Codes other than 1, 2, 3, 5, 6 and 7, including 4, fall through the switch and do
        // nothing.
        switch (msg.what) {
            case 1: controller.showStartToast(); break;
            case 2: controller.updateProgress(); break;
            case 3: controller.showUrlErrorToast(); break;
            case 5: controller.installApk(); break;
            case 6: controller.showDownloadingToast(); break;
            case 7: {
                controller.showNotFoundToast();
                controller.cancelNotification();
                break;
            }
        }
    }
}
