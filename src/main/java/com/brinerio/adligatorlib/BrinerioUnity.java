/*
 * Static entry points that take plain ints and floats and map them onto the Brinerio API, using
 * the activity Unity currently exposes.
 */
package com.brinerio.adligatorlib;

import android.app.Activity;
import android.graphics.PointF;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Easy to call wrapper for use with Unity.
 */
public class BrinerioUnity
{
    public static void initSession(final String appId)
    {
        Brinerio.initSession(appId, getActivity());
    }

    public static void showBadge(int corner, int size, float offsetXPercent, float offsetYPercent)
    {
        // Integers index enum declaration order, so corner 3 and size 0 give TopRight and Big; a
        // value outside the range throws ArrayIndexOutOfBoundsException.
        Brinerio.showBadge(BrinerioUnity.getActivity(), BrinerioConst.DisplayCorner.values()[corner], BrinerioConst.BadgeSize.values()[size], new PointF(offsetXPercent, offsetYPercent));
    }

    public static boolean isBadgeVisible()
    {
        return Brinerio.isBadgeVisible();
    }

    public static void hideBadge()
    {
        Brinerio.hideBadge();
    }

    public static void setBadgeFadeInOutTime(float fadeInTime, float fadeOutTime)
    {
        Brinerio.setBadgeFadeInOutTime(fadeInTime, fadeOutTime);
    }

    public static void setLogLevel(int level)
    {
        BrinerioConst.LogLevel logLevel =  BrinerioConst.LogLevel.Error;
        // Levels 0 to 4 pick Debug through Error; anything from 5 up falls back to Error, while a
        // negative level throws.
        if (level < BrinerioConst.LogLevel.values().length)
        {
            logLevel = BrinerioConst.LogLevel.values()[level];
        }
        Brinerio.setLogLevel(logLevel);
    }

    private static Activity getActivity()
    {
        try {
            // UnityPlayer is looked up by name at run time; any exception is logged and yields
            // null, which is then passed on to Brinerio.
            Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
            Field currentActivityField = classtype.getField("currentActivity");
            return (Activity) currentActivityField.get(classtype);
        } catch(Exception ex) {
            Log.w("Unity", "error getting activity!");
            return null;
        }
    }
}
