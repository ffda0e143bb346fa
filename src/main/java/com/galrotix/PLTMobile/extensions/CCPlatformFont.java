/*
 * Measures text for the native side with an Android Paint set up from a font name and pixel size.
 * Each public method builds a fresh Paint and runs it through setPaint, which turns .ttf names
 * into asset typefaces held in a static cache and other names into system font families. The
 * method then reads the font metrics or the text width.
 */
package com.galrotix.PLTMobile.extensions;

import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxHelper;

public class CCPlatformFont {

	private final static HashMap<String, Typeface> typefaceCache = new HashMap<String, Typeface>();

	public static String getTextSize(String text, String fontName, int fontSize) {
		Paint paint = new Paint();
		setPaint(paint, fontName, fontSize);

		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		// Height spans the font's top to bottom metrics, not this text's glyphs, so any string at
		// one size gets the same height.
		int height = (int) Math.ceil(fm.bottom - fm.top);

		/*
		 * compute width of text
		 */
		int width = (int) Math.ceil(paint.measureText(text, 0, text.length()));

		/*
		 * return result
		 */
		return width + ";" + height;
	}

	public static int getFontAscent(String fontName, int fontSize) {
		Paint paint = new Paint();
		setPaint(paint, fontName, fontSize);

		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		return fm.ascent;
	}

	public static int getFontDescent(String fontName, int fontSize) {
		Paint paint = new Paint();
		setPaint(paint, fontName, fontSize);

		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		return fm.descent;
	}

	protected static void setPaint(Paint paint, String fontName, int fontSize) {
		paint.setTextSize(fontSize);
		paint.setAntiAlias(true);				
		// fontName must not be null. A .ttf name is loaded first from the asset root, then on
		// failure from "Fonts/", both cached under the bare name. If both fail, the name is tried
		// as a system family and nothing is cached, so the next call tries the assets again.
		if (fontName.endsWith(".ttf")) {
			try {
				if (!typefaceCache.containsKey(fontName)) {
					AssetManager am = Cocos2dxHelper.getAssetManager();
					Typeface typeFace = Typeface.createFromAsset(am, fontName);
					typefaceCache.put(fontName, typeFace);
				}
				paint.setTypeface(typefaceCache.get(fontName));
			} catch (Exception e) {
				try {
					AssetManager am = Cocos2dxHelper.getAssetManager();
					Typeface typeFace = Typeface.createFromAsset(am, "Fonts/"+ fontName);
					typefaceCache.put(fontName, typeFace);
					paint.setTypeface(typefaceCache.get(fontName));
				} catch (Exception e1) {
					Log.e("CCPlatformFont", "error to create ttf type face: "+ fontName);
					Log.e("CCPlatformFont", e.getMessage());
					paint.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
				}
			}
		} else {
			paint.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
		}
	}

}
