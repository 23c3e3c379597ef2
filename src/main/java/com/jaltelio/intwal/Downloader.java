/*
 * Downloads one URL into a file with several threads. startDownload probes the size, preallocates
 * the file, splits it into equal ranges and starts a BlockThread for every range not yet finished,
 * resuming from the offsets given in startPos. Each thread fetches its range with an HTTP Range
 * request and adds to the shared HttpDownloader's downloadedSize under that object's lock, which
 * getProgress reads. The task's state is set here and also gates the threads.
 */
package com.jaltelio.intwal;

import android.content.Context;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

//多线程断点下载:每个线程下载文件的一段,位置保存在 appName:i
public class Downloader
{
    private Context context;
    private String urlString;
    private String filePath;
    private int threadNum;
    private HttpDownloader downloader;
    private long[] startPos;
    private long fileSize = 0;

    public Downloader(Context con, String url, String path, int num, HttpDownloader hDown, long[] spos)
    {
        context = con;
        urlString = url;
        filePath = path;
        threadNum = num;
        downloader = hDown;
        startPos = spos;
    }

    public void startDownload() throws Exception
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        conn.setConnectTimeout(5 * 1000);
        int code = conn.getResponseCode();
        fileSize = conn.getContentLength();
        conn.disconnect();
        // getContentLength gives -1 when the length is unknown, so an unknown size is rejected
        // along with any status other than 200.
        if (code != HttpURLConnection.HTTP_OK || fileSize <= 0) {
            throw new Exception("response " + code + ", size " + fileSize);
        }
        downloader.totalSize = fileSize;
        if (downloader.getState() != 1) downloader.setState(1);
        RandomAccessFile file = new RandomAccessFile(filePath, "rw");
        // Setting the full length first lets every thread seek to its own offset and write without
        // waiting for the others.
        file.setLength(fileSize);
        file.close();
        // The block size is rounded up. 10 bytes over 3 threads gives 4, so the ranges are [0,4),
        // [4,8) and [8,10). 2 bytes over 3 threads gives [0,1), [1,2) and [2,2), and the last
        // range is empty, so no thread starts for it.
        long block = (fileSize + threadNum - 1) / threadNum;
        downloader.downloadedSize = 0;
        for (int i = 0; i < threadNum; i++) {
            long begin = Math.min(i * block, fileSize);
            long end = Math.min(begin + block, fileSize);
            // A saved offset is clamped into its range, and the bytes before it count as done. For
            // range [4,8) with saved offset 6, 2 bytes are added and the thread starts at 6.
            // startPos needs at least threadNum entries.
            long pos = Math.min(Math.max(startPos[i], begin), end);
            downloader.downloadedSize += pos - begin;
            if (pos < end) new BlockThread(i, pos, end).start();
        }
    }

    /**
     * Gives a fraction from 0 to 1. Before startDownload has set fileSize, this divides by zero in
     * float and yields NaN or infinity rather than throwing.
     */
    public float getProgress()
    {
        return (float) downloader.downloadedSize / fileSize;
    }

    private class BlockThread extends Thread
    {
        private final int index;
        private long pos;
        private final long end;

        BlockThread(int i, long from, long to)
        {
            index = i;
            pos = from;
            end = to;
        }

        public void run()
        {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
                conn.setConnectTimeout(5 * 1000);
                // The Range end is inclusive, hence end - 1.
                conn.setRequestProperty("Range", "bytes=" + pos + "-" + (end - 1));
                InputStream in = conn.getInputStream();
                RandomAccessFile file = new RandomAccessFile(filePath, "rw");
                file.seek(pos);
                byte[] buffer = new byte[8192];
                int len;
                // Each read is capped at what is left of the range, so the thread never writes
                // past end even if the server sends more. The state is checked before every read,
                // so state 4 stops the thread after its current chunk.
                while (pos < end && downloader.getState() != 4
                        && (len = in.read(buffer, 0, (int) Math.min(buffer.length, end - pos))) != -1) {
                    file.write(buffer, 0, len);
                    pos += len;
                    // The lock is the HttpDownloader itself, shared by all block threads and by
                    // any other code that synchronizes on that task.
                    synchronized (downloader) {
                        downloader.downloadedSize += len;
                    }
                    // The offset is stored only after its bytes are written and counted, so a
                    // resume from it never skips data.
                    Utils.setPrefSigned(context, downloader.appName + ":" + index, pos + "");
                }
                file.close();
                in.close();
                conn.disconnect();
            } catch (Exception e) {
                Logger.log("Downloader.thread" + index + " error=" + e.getMessage());
            }
        }
    }
}
