/*
 * Keeps every HttpDownloader of the process in one list behind a lazily created singleton. It
 * hands out the existing task for a file name, or a new one, and cancels tasks by notification id.
 */
package com.jaltelio.intwal;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class TaskManager
{
    private static TaskManager instance = null;
    private final List<HttpDownloader> tasks = new ArrayList<HttpDownloader>();

    public static synchronized TaskManager getInstance()
    {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    //同一个文件名的下载任务只有一个,通知的id从1开始
    public synchronized HttpDownloader obtainTask(Context context, Handler callback, String url, String name)
    {
        if (url != null) {
            // Only the last path segment is compared, so "a/game.apk" on another host returns the
            // same task. A null url skips the search and always creates a new task.
            String fileName = url.substring(url.lastIndexOf('/') + 1);
            for (HttpDownloader task : tasks) {
                if (task.matchesFileName(fileName)) return task;
            }
        }
        HttpDownloader task = new HttpDownloader();
        tasks.add(task);
        // The notify id is the list size after adding. Tasks are never removed, so the ids run 1,
        // 2, 3 and never repeat.
        task.prepare(context, callback, url, name, tasks.size());
        return task;
    }

    public synchronized void stopTask(int notifyId)
    {
        for (HttpDownloader task : tasks) {
            if (task.getNotifyId() == notifyId) task.cancel();
        }
    }
}
