/*
 * Static helpers for working with an activity: screen size, orientation and physical diagonal,
 * decoding image bytes into a bitmap, building a rectangle from a corner and a size, and opening a
 * URL in another app.
 */
package com.brinerio.adligatorlib;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.util.DisplayMetrics;

public class Utils
{
    /**
     * Size of the activity's display area in pixels.
     */
    public static Point GetActivityDimensions(Activity activity)
    {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }


    public static Bitmap GetBitmap(byte[] data)
    {
        if (data == null)
        {
            return null;
        }
        // decodeByteArray returns null when the bytes are not a decodable image, so callers get
        // null for both missing and unreadable data.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }


    public static boolean IsPortrait(Activity activity)
    {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }


    public static void OpenUrl(Activity activity, String url)
    {
        // Throws ActivityNotFoundException when no installed app handles the URL; Uri.parse does
        // not validate the string.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }


    /**
     * Rect from its left/top corner and size.
     */
    public static Rect MakeRect(int x, int y, int width, int height)
    {
        // Example: MakeRect(10, 20, 30, 40) gives left 10, top 20, right 40, bottom 60, with right
        // and bottom exclusive as usual for Rect.
        return new Rect(x, y, x + width, y + height);
    }


    /**
     * Screen diagonal in inches.
     */
    public static double GetDiagonalSize(Activity activity)
    {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Pixels divided by dots per inch give inches per axis; 1080 px at 400 dpi is 2.7 in, 1920
        // px at 400 dpi is 4.8 in, and the diagonal is sqrt(2.7² + 4.8²), about 5.51 in.
        double x = dm.widthPixels / dm.xdpi;
        double y = dm.heightPixels / dm.ydpi;
        return Math.sqrt(x * x + y * y);
    }
}
