/*
 * Helpers for preferences and external storage. The "Signed" pair stores text in the default
 * SharedPreferences as NO_WRAP Base64 of its default-charset bytes. The SD pair reads, or creates
 * and overwrites, a whole file at the root of external storage. Both pairs log failures instead of
 * throwing.
 */
package com.jaltelio.intwal;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Utils
{
    //已经下载过的app的包名,用"|"隔开
    public static String downloadedPacks = "";

    public static String getPackName(Context context)
    {
        return context.getPackageName();
    }

    public static String encodeSigned(String text)
    {
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    //空的或者读不出来的内容返回"",调用者用 == "" 判断
    public static String decodeSigned(String text)
    {
        try {
            // Input that is not Base64 makes decode throw IllegalArgumentException. The catch
            // turns that into the same literal that an empty result returns.
            String result = new String(Base64.decode(text, Base64.NO_WRAP));
            if (result.length() > 0) return result;
        } catch (Exception e) {
            Logger.log("Utils.decodeSigned error=" + e.getMessage());
        }
        return "";
    }

    public static String getPrefSigned(Context context, String key)
    {
        // A missing key reaches decodeSigned as the default "".
        return decodeSigned(PreferenceManager.getDefaultSharedPreferences(context).getString(key, ""));
    }

    public static void setPrefSigned(Context context, String key, String value)
    {
        // apply() updates the values in memory at once and writes to disk in the background. Each
        // block thread calls this after every chunk.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, encodeSigned(value)).apply();
    }

    public static String readSdFile(Context context, String name, String tag)
    {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // A missing file reads as "", the same as a failed read.
        if (!file.exists()) return "";
        try {
            // The whole file is read into one array sized from its length.
            byte[] data = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            in.readFully(data);
            in.close();
            return new String(data);
        } catch (Exception e) {
            Logger.log(tag + " error=" + e.getMessage());
            return "";
        }
    }

    public static void writeSdFile(Context context, String name, String text, String tag)
    {
        try {
            // FileOutputStream without append creates the file or truncates an existing one.
            FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), name));
            out.write(text.getBytes());
            out.close();
        } catch (Exception e) {
            Logger.log(tag + " error=" + e.getMessage());
        }
    }
}
