/*
 * Polls a running Downloader once per second until its progress reaches 1. Each tick sets the
 * HttpDownloader to state 2 and broadcasts progress. A cancel (state 4) ends the loop silently,
 * while completion sends a last broadcast, sets state 5 and records the app name.
 */
package com.jaltelio.intwal;

import java.text.SimpleDateFormat;
import java.util.Date;

class DownloadProgressThread extends Thread {
	private final Downloader task;
	final HttpDownloader downloader;
	DownloadProgressThread(HttpDownloader hDown, Downloader t) {
		task = t;
		downloader = hDown;
	}
	public void run() 
	{   
		// The seed never equals a formatted date, so the first tick always broadcasts.
		String startTime = "11";
		while (task.getProgress() < 1) 
		{
			Logger.log("m_downSize=" + downloader.downloadedSize);
			try {
				Thread.sleep(1000);
			}catch (Exception e) {
			}
    		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy年MM月dd日   HH:mm:ss");
		    String endTime = sDateFormat.format(new Date(System.currentTimeMillis()));
		    if (!endTime.equals(startTime)) {
		    	startTime = endTime;
		    	if (downloader.state == 4) return;
		    	downloader.setState(2);
		    	downloader.sendProgressBroadcast();
		    }
		}
		downloader.sendProgressBroadcast();
		downloader.setState(5);
		Logger.log("httpdown.saveDown__1234");
		downloader.saveDownloadName();
   }
}
