/*
 * Shows a confirmation dialog for the download notification whose id arrives in the intent.
 * Confirming cancels the TaskManager tasks with that id and removes the notification. However the
 * dialog closes, the Activity finishes.
 */
package com.jaltelio.intwal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

//点击下载通知后询问是否取消下载,通知的id在 "NOTID" 里
public class QDAlertActivity extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener
{
    private int notifyId;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The id arrives as a decimal string, so a missing or non-numeric extra makes parseInt
        // throw.
        notifyId = Integer.parseInt(getIntent().getStringExtra("NOTID"));
        new AlertDialog.Builder(this)
        .setTitle("提示")
        .setMessage("确定要取消下载吗？")
        .setPositiveButton("确认", this)
        .setNegativeButton("取消", this)
        .setOnDismissListener(this)
        .show();
    }

    public void onClick(DialogInterface dialog, int which)
    {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            TaskManager.getInstance().stopTask(notifyId);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notifyId);
        }
    }

    public void onDismiss(DialogInterface dialog)
    {
        // Either button dismisses the dialog, as does the back key, so every path ends here.
        finish();
    }
}
