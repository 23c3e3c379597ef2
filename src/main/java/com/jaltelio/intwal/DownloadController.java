/*
 * Drives one app download from the user's side. The first startDownload obtains an HttpDownloader
 * from the shared TaskManager and keeps its notification id, and later calls act on that
 * downloader's state. updateProgress, showStartToast and installApk turn the downloader's sizes
 * and file into a status-bar notification or an installer launch. cancelNotification stops the
 * task and removes the notification. The context must be an Activity, since the constructor casts
 * it.
 */
package com.jaltelio.intwal;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;

public class DownloadController
{
	private int notifyId;
	private String downloadName;
	private NotificationManager notificationManager;
    private Notification notification;
    private Activity activity;
       
    private HttpDownloader downloader = null;
    private String appName;
    private String downloadUrl;
    private TaskManager manager;
    
    private PendingIntent pendingIntent;
    private DownloadCallback callback = null;
    private TaskManager currentManager = null;    

    public DownloadController(Context context, String app, String url, String name)
    {
        activity = (Activity)context;
        appName = app;
        downloadUrl = url;
        downloadName = name;       
        callback = new DownloadCallback(this);        
    }
    public void startDownload()
    {                    	
    	// Only the first call creates the task; later calls reuse the same downloader and only
    	// inspect its state.
    	if (downloader == null) {
    		currentManager = TaskManager.getInstance();
    		downloader = currentManager.obtainTask(activity, callback, downloadUrl, downloadName);  
    		notifyId = downloader.getNotifyId();
    		Logger.log("IntWaDown.58=is first in create m_hDown");
    	} else {
    		int state = downloader.getState();
    		Logger.log("IntWaDown.60=" + state);
    	  	// States 1, 2 and 6 mean work is under way, so only a toast is shown. States 3, 4 and
    	  	// 5 restart the downloader. State 7 reports a missing resource and stops the task
    	  	// through cancelNotification.
    	  	switch (state) {
    	  		case 1://正在连接
    	  		case 2://这里表示正在下载状态，此时读取文件大小已经知道了
    	  		case 6: {
    	  			showDownloadingToast();
    	  			break;
    	  		}
    	  		case 3://该app连接不成功或者还没有初始化的状态 
    	  		case 4://表明用户点击了cancel按钮，停止下载，重新下载
    	  		case 5:{//表明下载完毕，弹出安装提示界面
    	  	      	downloader.restart();
    	  			break;
    	  		}
    	  		case 7: {
    	  			Logger.log("this is url is not apk");
    	  			showNotFoundToast();
        			cancelNotification();
    	  			break;
    	  		}
    		}
    	}
    }
    public void showStartToast()
    {
    	Toast.makeText(activity, appName + " 开始下载...", Toast.LENGTH_SHORT).show();    	
    	showNotification(0);
    }
    
    public void updateProgress()
    {
        if (downloader == null) {
        	return;
        }
        if (downloader.totalSize == 0 ) return;
    	// The percent is a whole number because the long division happens before the float
    	// conversion: 512 of 2048 bytes gives 51200 / 2048 = 25. A negative total, as
    	// getContentLength returns when the length is unknown, makes the value negative and drops
    	// the notification.
    	float progress = downloader.downloadedSize * 100 / downloader.totalSize;
        if (progress > 100) progress = 100;
        int p = (int)progress;
        if (p < 0 ) {
        	cancelNotification();
        	return;
        }
        showNotification(p);
    }
    public void showUrlErrorToast()
    {
    	Toast.makeText(activity, appName + " 获取下载地址出错",Toast.LENGTH_SHORT).show();
    }
    
    public void installApk()
    {
    	// Progress 100 removes the notification first, so it is gone even when downloader is null
    	// or the install fails.
    	showNotification(100);
    	if (downloader == null) return;
  	    String filePath = downloader.getFilePath();    	    
  	    File file = new File(filePath);
  	    try {
  	       // Only a path ending in .apk goes to the package installer as a file Uri. If starting
  	       // the installer throws, the file is deleted and the user is told to download again.
  	       if (filePath.endsWith(".apk")) {
  	            Intent intent = new Intent();
  	            intent.setAction(Intent.ACTION_VIEW);
  	            intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
  	            activity.startActivity(intent);     		      
  	        } 
  	    } catch (Exception e) {
  	        e.printStackTrace();                    
  	        file.delete();
  	        Toast.makeText(activity, appName + "apk安装失败,请重新下载安装！", Toast.LENGTH_SHORT).show();
  	    }    	    
    }
    public void showDownloadingToast()
    {
    	 Toast.makeText(activity, appName + " 正在下载", Toast.LENGTH_SHORT).show();
    }
    
    public void showNotFoundToast()
    {
    	Toast.makeText(activity, appName + "找不到下载的资源", Toast.LENGTH_SHORT).show();
    }
    
    private void showNotification(int progress)
    {
    	notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
      	if (progress == 100) {
      		notificationManager.cancel(notifyId);
      		return;
      	}
    	// The notification, its PendingIntent and its ticker text are built once; later calls only
    	// refresh the percent text. The ticker therefore depends on whether the first call was for
    	// 0 percent.
    	if (notification == null) {    		
    	       notification = new Notification();
    	       // Tapping the notification opens QDAlertActivity with the id as the NOTID string
    	       // extra. Using notifyId as the request code keeps one PendingIntent per download,
    	       // and FLAG_UPDATE_CURRENT refreshes its extras.
    	       Intent intent = new Intent(activity,QDAlertActivity.class);
    	       Bundle bdl = new Bundle();
    	       bdl.putString("NOTID", notifyId+"");        	                     
    	       intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	       intent.putExtras(bdl);	           	       
    	       pendingIntent = PendingIntent.getActivity(activity,notifyId,intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	       notification.icon = android.R.drawable.stat_sys_download;
    	       notification.when = System.currentTimeMillis();
    	       if (progress == 0 ) {
    	                notification.tickerText = appName + "开始下载";
    	       } else {
    	    	         notification.tickerText =  appName + "正在下载";
    	       }
    	}
               notification.setLatestEventInfo(activity,appName, "已经下载:" + progress + "%", pendingIntent );
               notificationManager.notify(notifyId, notification);
    }
    public void cancelNotification()
    {
       manager = TaskManager.getInstance();
       // Does nothing until startDownload has copied a positive id from the downloader.
       if (manager != null && notifyId > 0) {
    	   manager.stopTask(notifyId);
    	   NotificationManager note_mag = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	       note_mag.cancel(notifyId);	  
       }
    }
}
