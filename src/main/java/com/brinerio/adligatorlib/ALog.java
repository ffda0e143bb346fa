/*
 * Sends the library's log messages to Android's log under one shared tag. A single static level,
 * changed by setLogLevel, filters the messages for every caller at once; by default it is Warning.
 */
package com.brinerio.adligatorlib;

import android.util.Log;

/**
 * Library log; lines below the level set are dropped.
 */
public class ALog
{
    private static final String TAG = "Brinerio";
    private static BrinerioConst.LogLevel logLevel = BrinerioConst.LogLevel.Warning;


    public static void setLogLevel(BrinerioConst.LogLevel level)
    {
        ALog.logLevel = level;
    }


    public static void v(String msg)
    {
        if (ALog.isLogged(BrinerioConst.LogLevel.Verbose))
        {
            Log.v(TAG, msg);
        }
    }


    public static void i(String msg)
    {
        if (ALog.isLogged(BrinerioConst.LogLevel.Info))
        {
            Log.i(TAG, msg);
        }
    }


    public static void w(String msg)
    {
        if (ALog.isLogged(BrinerioConst.LogLevel.Warning))
        {
            Log.w(TAG, msg);
        }
    }


    public static void e(String msg)
    {
        if (ALog.isLogged(BrinerioConst.LogLevel.Error))
        {
            Log.e(TAG, msg);
        }
    }


    private static boolean isLogged(BrinerioConst.LogLevel level)
    {
        // A message passes when its level's index is at least the current level's index, so the
        // filter depends on the order of getIndex values in BrinerioConst.
        return level.getIndex() >= ALog.logLevel.getIndex();
    }
}
