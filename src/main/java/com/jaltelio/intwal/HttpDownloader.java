/*
 * Downloads one APK over HTTP and tracks it with an integer state, which setState also posts to an
 * optional Handler. prepare takes the last URL segment as the file name, builds the save path and
 * calls runDownload on the caller's thread. runDownload asks queryFileSize whether the file is
 * finished, resumable or fresh, then starts a Downloader plus a DownloadProgressThread that
 * updates the state and broadcasts progress. DownloadController reads the public sizes to draw its
 * notification.
 */
package com.jaltelio.intwal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class HttpDownloader 
{
    private URL url = null;
    public long totalSize = 0;
    public long downloadedSize = 0;
    /**
     * Codes: 1 connecting, 2 downloading, 3 URL rejected by prepare, 4 cancelled, 5 finished, 6
     * restart asked while busy, 7 Downloader failed to start. The field is volatile so that the
     * progress thread sees a cancel written on another thread.
     */
    protected volatile int state = 0;
    private String urlString;
    private String fileName;
    private String saveDir;
    private String filePath;
    private Context context;
    private static String wallDirName = "DownloadWall";
    int notifyId = 0;
    private Handler handler;
    protected String appName;

    public boolean matchesFileName(String name)
    {
       // Returns false until prepare has taken a file name. prepare resets the name to null first,
       // so a rejected null URL never matches.
       if (fileName == null) {
          return false;
       }
       return fileName.equals(name);
    }
    public int getState()
    {
    	return state;
    }
    public String getFilePath()
    {
	 	  return filePath;
    }

    public int getNotifyId()
    {
    	return notifyId;
    }
    public boolean isExternalStorageMounted() {
		String sdStatus = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(sdStatus)) { 
		    return false;
		}
		return true;
	}
    
    public void cancel()
    {
    	// Unlike setState, this posts no Handler message; the progress thread sees 4 on its next
    	// tick and stops.
    	state=4;
    }
    public void restart()
    {
    	// While connecting or downloading, only state 6 is posted. Otherwise prepare reruns with
    	// the parameters kept from its last call, which again checks for a finished or partial
    	// file.
    	if (state == 1 || state == 2) {
    		 setState(6);
    	} else {
    		prepare(this.context, this.handler, this.urlString, this.appName, this.notifyId);
    	}
    }
    /**
     * 判断指定路径的文件是否为可解析的apk
     */
    public static boolean isValidApk(Context context ,String apkFilePath){
    	boolean result = false;
    	PackageManager pm = context.getPackageManager();

    	try{
    		PackageInfo pi = pm.getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES);
    		if(pi != null ){
    			result = true;
    		}
    	}
    	catch(Exception e){
    	}
        return result;
    }
    public void prepare(Context con, Handler handler,String url, String name, int id)
    {
    	context = con;
    	this.handler = handler;
    	fileName = null;
    	notifyId = id;
    	appName = name;
    	if (url == null) {
    		setState(3);
    	    return;
    	}
    	Logger.log("HttpDown.135.m_iNotifyID=" + notifyId + "__urlStr=" + url);
        // The file name is the last '/' segment, so …/dl/game.apk gives game.apk. A query string
        // after .apk fails the suffix test and sets state 3.
        String[] splitResult = url.split("/");
        if (splitResult.length > 0) {
        	fileName = splitResult[splitResult.length - 1];
            if (!fileName.endsWith(".apk"))
            {     
            	setState(3);
            	return;
            }
            saveDir = getSaveDir();
            File dir_file = new File(saveDir);
   	        if(!dir_file.exists()) {
   	        	dir_file.mkdirs();
		   	}
   	        filePath = saveDir + fileName;
   	     	urlString = url;
   	     	// Runs synchronously, so the network query happens on the calling thread. Three is the
   	     	// part count passed to Downloader and the number of saved offsets read.
   	     	runDownload(3);
        } else {
        	setState(3);
        	return;
        }
    }
    
    //得到文件保存的目录
    public String getSaveDir() {    	
    	// The path is <base>/<package>_qidiandown/DownloadWall/, with the external storage root as
    	// base when it is mounted. The trailing slash lets callers append the file name.
    	String dir =  context.getFilesDir().getAbsolutePath() + "/" + 
				Utils.getPackName(context) + "_qidiandown" + "/" + 
				wallDirName  + "/";  

    	if (isExternalStorageMounted()) {//插入SD卡的时候
    		dir = Environment.getExternalStorageDirectory() + "/" + 
					Utils.getPackName(context) + "_qidiandown" + "/" + 
					wallDirName  + "/";  
        } 
		 else if (context != null) {        	
		   	dir = context.getFilesDir().getAbsolutePath() + "/" + 
				Utils.getPackName(context) + "_qidiandown" + "/" + 
				wallDirName  + "/";       
		 }
    	return dir;
    }
       
  //检查连接的接口
    private long queryFileSize(String urlStr, String m_strPath) 
    {
        File file = new File(filePath);
        Logger.log("urlStr=" + urlStr + "__m_strPath=" + filePath);
        HttpURLConnection urlConn = null;
        // Returns 0 when the existing file parses as an APK. Returns its length when that equals a
        // positive Content-Length, so saved offsets are resumed. Otherwise it returns -1, deleting
        // a mismatched file. Network paths also set totalSize.
        if (file.exists()) { //判断文件是否存在要考虑到断点续传的情况
        	if(isValidApk(context,filePath)){
        		  return 0;
        	} else {
        		long fileSize = file.length();
    	    	try 
                {
    	    		setState(1);
	                url = new URL(urlStr);
	                urlConn = (HttpURLConnection) url.openConnection();
	                urlConn.setConnectTimeout(5 * 1000);
	                urlConn.connect();
	                totalSize = urlConn.getContentLength();
	                
	                if  ( (fileSize == totalSize) && (fileSize > 0) ) {
		                return fileSize;
	                } else {
	                   file.delete();
	                 return -1;
	                }
            	} catch (Exception e) {
            		Logger.log("HttpDown.252....251");
                    e.printStackTrace();
                } finally {
                	try{
                        urlConn.disconnect();
                	} catch(Exception e) {
                		Logger.log("HttpDown.....259");
                		e.printStackTrace();
                		return -1;
                	}
                }
        	}
        } else {//表明文件不存在
            try 
            {
                url = new URL(urlStr);
                urlConn = (HttpURLConnection) url.openConnection();
                urlConn.setConnectTimeout(5 * 1000);
                urlConn.connect();
                totalSize = urlConn.getContentLength();
            }catch (Exception e) {
            	Logger.log("HttpDown.....276");
                e.printStackTrace();
            } finally {
            	try{
                     urlConn.disconnect();
            	} catch(Exception e) {
            		e.printStackTrace();
            		return -1;
            	}
            }
        }
        return -1;
    }
    /**
     * 执行设置状态后，就要发送一次消息给handler，让handler知道状态已经改变
     * @param s
     */
    public void setState(int s)
    {
    	state = s;
    	Message m = new Message();
    	m.what = s;
    	if (handler != null) {
    		handler.sendMessage(m);
    	}
    }
	public void runDownload(int threadNum) 
	{
        // One start offset per part. The offsets stay 0 for a fresh download and are filled from
        // preferences keyed "<appName>:<index>" only when a matching size came back.
        final long spos[] = new long[threadNum]; //开始位置
        long filesize = queryFileSize(urlString, filePath);
        long startPos = 0;
        Logger.log("dxcstart.filesize=" + filesize);
        if (filesize == 0) { //文件下载完毕
        	setState(5);
        	saveDownloadName();
        	return;
        } else if (filesize != -1){   
            for (int i = 0; i < spos.length; i++) {
                String t = Utils.getPrefSigned(context,appName +":"+ i);
                if ( t == "" ) startPos = 0;
                else startPos =Long.valueOf(t);
                spos[i] = startPos;
                Logger.log(i + "__startPos=" + startPos);
           }
        }
        final Downloader task = new Downloader(context, urlString, filePath, threadNum, this, spos);
        // A start failure sets state 7, which DownloadController reports as resource not found.
        try {
        task.startDownload();
        } catch (Exception e)
            {
                Logger.log("httpdown.load.430.m_strUrl=" + urlString + "____error" + e.getMessage());
                setState(7);
                return;
            }
        Logger.log("httpdown.load.470.Start new Thread");
        new DownloadProgressThread(this,task).start();
   }
  
   public String getUserPackages() 
   {
	   List<PackageInfo> packList = context.getPackageManager().getInstalledPackages(0);
       String result = "";
       for ( int i = 0; i < packList.size(); i++ ) {
       		PackageInfo pack = packList.get(i);
       		// Keeps packages without the system flag, each followed by '|': two user apps give
       		// "com.a|com.b|".
       		if ((pack.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
       			result = result + pack.packageName + "|";
       		}
       }            
	   return result;
   }
   public void saveDownloadName()
   {
	   // The cached list is loaded from .downName.txt when needed. The app name is written only
	   // when it appears neither among installed user packages nor in the list, and matching is by
	   // substring. The cache is then reread so it matches the file.
	   if (Utils.downloadedPacks == "") {
           Utils.downloadedPacks = Utils.decodeSigned(Utils.readSdFile(context, ".downName.txt","HttpDown.500"));
	   }
	   	   
	   try {
           if (!getUserPackages().contains(appName) && !Utils.downloadedPacks.contains(appName)) {
        	   if (Utils.downloadedPacks == "") {
                  Utils.writeSdFile(context, ".downName.txt",Utils.encodeSigned(appName) ,"HttpDown.512");
        	   } else {
        		   Utils.writeSdFile(context, ".downName.txt",Utils.encodeSigned(Utils.downloadedPacks + "|" + appName) ,"HttpDown.516");
        	   }
	  	   }
	   } catch(Exception e) {
		   Logger.log("httpdown.saveDown__" + e.getMessage());
	   }
	   Utils.downloadedPacks = Utils.decodeSigned(Utils.readSdFile(context, ".downName.txt","Httpdown.530"));
   }
   
   public void sendProgressBroadcast()
   {
	   Intent intent = new Intent();
		   intent.setAction("qidian.down.action");
		   Bundle bundle = new Bundle();

		   // The percent is a whole number from long division, capped at 100: 750 of 1000 bytes
		   // broadcasts 75.0.
		   float progress = downloadedSize * 100 / totalSize;
		   if (progress > 100) {
			     progress = 100;
		   }
		   bundle.putString("name", appName);
		   bundle.putFloat("progress", progress);
		   intent.putExtras(bundle);
		   context.sendBroadcast(intent);
  }
}
