/*
 * Gives the native side an Android canvas to draw text into. The constructor makes an ARGB_8888
 * bitmap and canvas, the setters configure one shared Paint, drawTextAtPoint renders with it, and
 * release hands the pixels to native code through nativeInitBitmap. Fill and stroke colours are
 * kept as 0 to 255 ints so FILL_AND_STROKE drawing can switch between them. After release the
 * paint is null, so the setters that check it do nothing.
 */
package com.galrotix.PLTMobile.extensions;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CCPlatformGraphicContext {

	Bitmap _bitmap;
	Canvas _canvas;
	Paint _paint;

	int _width;
	int _height;
	int _bitsPerComponent;
	int _bytesPerRow;

	int _fillR, _fillG, _fillB, _fillA;
	int _strokeR, _strokeG, _strokeB, _strokeA;

	public CCPlatformGraphicContext(int width, int height, int bitsPerComponent, int bytesPerRow) {
		_width = width;
		_height = height;
		_bitsPerComponent = bitsPerComponent;
		_bytesPerRow = bytesPerRow;
		// A zero or negative size leaves the bitmap and canvas null, so drawTextAtPoint draws
		// nothing and release passes an empty bitmap.
		if (width > 0 && height > 0) {
			_bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			_canvas = new Canvas(_bitmap);
		}
		else {
			_bitmap = null;
			_canvas = null;
		}
		_paint = new Paint();
		_paint.setColor(Color.RED);

	}

	public void release() {
		this.initNativeObject();

		if (_bitmap != null) {
			_canvas = null;
			_bitmap.recycle();
			_bitmap = null;
		}
		_paint = null;
	}

	public Bitmap getBitmap() {
		return _bitmap;
	}

	public void setRGBFillColor(float r, float g, float b, float a) {
		if (_paint != null) {
			// Each channel is scaled from 0 to 1 up to 0 to 255 and truncated, for example 0.5
			// gives 127.
			_fillR = (int) (255.0f * r);
			_fillG = (int) (255.0f * g);
			_fillB = (int) (255.0f * b);
			_fillA = (int) (255.0f * a);

			_paint.setARGB(_fillA, _fillR, _fillG, _fillB);
		}
	}
	public void drawTextAtPoint(String text, int onXPoint, int onYPoint,
			String fontName, float fontSize) {
		if (_canvas != null) {

			CCPlatformFont.setPaint(_paint, fontName, (int)fontSize);

			// top is negative, so onYPoint marks the text's top edge; for example onYPoint 10 with
			// top -30 puts the baseline at 40.
			int y = onYPoint - _paint.getFontMetricsInt().top;

			// Draws the fill pass first, then an outline in the stroke colour on top, then
			// restores the fill colour and style for the next call.
			if (_paint.getStyle() == Paint.Style.FILL_AND_STROKE) {
				_canvas.drawText(text, onXPoint, y, _paint);

				_paint.setStyle(Paint.Style.FILL);
				_paint.setARGB(_strokeA, _strokeR, _strokeG, _strokeB);
				_paint.setStyle(Paint.Style.STROKE);
				_canvas.drawText(text, onXPoint, y, _paint);

				_paint.setARGB(_fillA, _fillR, _fillG, _fillB);
				_paint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
			else {
				_canvas.drawText(text, onXPoint, y, _paint);
			}
		}
	}

	public void setTextDrawingMode(int drawingMode) {
		if (_paint != null) {
			// Modes 0, 1 and 2 select fill, stroke and both; any other value keeps the current
			// style.
			switch (drawingMode) {
			case 0:
				_paint.setStyle(Paint.Style.FILL);
				break;
			case 1:
				_paint.setStyle(Paint.Style.STROKE);
				break;
			case 2:
				_paint.setStyle(Paint.Style.FILL_AND_STROKE);
				break;
			default:
				break;
			}
		}
	}

	public void setRGBStrokeColor(float r, float g, float b, float a) {
		_strokeR = (int) (255.0f * r);
		_strokeG = (int) (255.0f * g);
		_strokeB = (int) (255.0f * b);
		_strokeA = (int) (255.0f * a);
	}

	public void setLineWidth(float lineWidth) {
		if (_paint != null) {
			_paint.setStrokeWidth(lineWidth);
		}
	}

	public void setShadowWithColor(float shadowOffsetX, float shadowOffsetY, float shadowBlur,
			float r, float g, float b, float a) {
		if (_paint != null) {
			// Blur is raised by 0.001 because Paint removes the shadow layer at radius 0. The y
			// offset is negated so a positive value moves the shadow up on the y-down canvas.
			_paint.setShadowLayer(
					0.001f + shadowBlur, shadowOffsetX, - shadowOffsetY,
					Color.argb((int)(a * 255.0f), (int)(r * 255.0f), (int)(g * 255.0f), (int)(b * 255.0f))
					);
		}
	}

	private void initNativeObject() {
		if (_bitmap != null) {
			// Four bytes per ARGB_8888 pixel, for example 64 by 32 pixels gives 8192 bytes.
			byte[] pixels = new byte[_bitmap.getWidth() * _bitmap.getHeight() * 4];
			ByteBuffer buf = ByteBuffer.wrap(pixels);
			buf.order(ByteOrder.nativeOrder());
			_bitmap.copyPixelsToBuffer(buf);
			this.nativeInitBitmap(_bitmap.getWidth(), _bitmap.getHeight(), pixels);
			_bitmap.recycle();
			_bitmap = null;
		}
		else
		{
			this.nativeInitBitmap(0, 0, null);
		}
	}

	private static native void nativeInitBitmap(int width, int height, byte[] data);
}
