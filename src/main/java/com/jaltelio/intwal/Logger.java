/*
 * Writes debug lines to the Android log under the tag IntWal.
 */
package com.jaltelio.intwal;

import android.util.Log;

public class Logger
{
    public static void log(String msg)
    {
        Log.d("IntWal", msg);
    }
}
