/*
 * Renders text lines into a 384-pixel-wide bitmap and sends its pixels to a native print library
 * loaded when the class loads. Calls must come in order: initCanvas creates a white bitmap one
 * line high, drawText paints black text into it any number of times, and printCanvas sends the
 * pixels and then frees the bitmap. After printCanvas the bitmap is null, so drawText and
 * printCanvas do nothing until initCanvas runs again. The paint object is shared by all three
 * methods, so each one sets the size, boldness and typeface it needs.
 */
package hardware.print;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class printer 
{

	static 
	{
		System.loadLibrary("hardware-print");
	}
	
	public enum Alignment
	{
		Left,
		Centering,
		VerticalCentering,				//垂直居中
		VerticalHorizontalCentering,	//垂直水平局中
		TopCentering,					//顶端居中
		LeftTop,						//左上
		RightTop,						//右上
		Right			
	};
	
	/**
	 * This is the baseline used by the Left, Centering and Right alignments, and the target height
	 * for the vertical-centering cases; initCanvas overwrites it with the text size.
	 */
	public int lineSpacing = 24;
	public Paint paint;
	public Bitmap bitmap;
						
	public native static int Open();
	public native static int PrintImage(short[] data );
	public native static int PrintImageEx(byte[] data, int bytesPerPixel );  
	

	public printer ()
	{
		paint = new Paint();
	}		

	/**
	 * Starts a 384-px wide white line bitmap one text line high.
	 */
	public void initCanvas(int textSize)
	{
		paint.setTextSize(textSize);
		paint.setFakeBoldText(true);
		paint.setTypeface(Typeface.MONOSPACE);
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// The ascent is negative, so descent minus ascent gives the full glyph height, rounded up
		// so no pixel row is cut off.
		int lineHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
		lineSpacing = textSize;
		// ARGB_4444 stores 2 bytes per pixel, which sends printCanvas down its short-array path.
		if ((bitmap = Bitmap.createBitmap(384, lineHeight, Bitmap.Config.ARGB_4444)) != null) {
			paint.setColor(Color.WHITE);
			// The background is filled white here because drawText only paints black glyphs on top
			// of it.
			new Canvas(bitmap).drawRect(0.0F, 0.0F, 384, lineHeight, paint);
		}
	}

	/**
	 * Draws text into the line bitmap at the given alignment.
	 */
	public void drawText(String text, int textSize, Alignment alignment, boolean bold)
	{
		if (bitmap == null) return;
		paint.setTextSize(textSize);
		paint.setFakeBoldText(bold);
		paint.setTypeface(Typeface.MONOSPACE);
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// The baseline starts as the full line height measured at this text size, and each
		// alignment case below then adjusts it.
		int baseline = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
		float x = 0.0F;
		switch (alignment) {
			case Left: baseline = lineSpacing; break;
			case Centering: x = (384 - paint.measureText(text)) / 2.0F; baseline = lineSpacing; break;
			// The text is shifted by half the gap between lineSpacing and the line height; with
			// lineSpacing 24 and height 28, the baseline is 28 + (24 - 28) / 2 = 26.
			case VerticalCentering: baseline += (lineSpacing - baseline) / 2; break;
			case VerticalHorizontalCentering: x = (384 - paint.measureText(text)) / 2.0F; baseline += (lineSpacing - baseline) / 2; break;
			// The overshoot of the line height over the text size is subtracted from the text
			// size; with textSize 24 and height 28, the baseline is 24 - 4 = 20.
			case TopCentering: x = (384 - paint.measureText(text)) / 2.0F; baseline = textSize - (baseline - textSize); break;
			case LeftTop: baseline = textSize - (baseline - textSize); break;
			case RightTop: x = 384 - paint.measureText(text); baseline = textSize - (baseline - textSize); break;
			case Right: x = 384 - paint.measureText(text); baseline = lineSpacing; break;
		}
		paint.setColor(Color.BLACK);
		new Canvas(bitmap).drawText(text, x, baseline, paint);
	}

	/**
	 * Prints the line bitmap and frees it.
	 */
	public void printCanvas()
	{
		if (bitmap == null) return;
		int pixels = bitmap.getWidth() * bitmap.getHeight();
		// The pixel size is derived rather than assumed; for example, 384 × 28 pixels at 21504
		// bytes gives 2 bytes per pixel.
		int bytesPerPixel = bitmap.getByteCount() / pixels;
		if (bytesPerPixel == 2) {
			ShortBuffer buffer = ShortBuffer.allocate(bitmap.getByteCount());
			bitmap.copyPixelsToBuffer(buffer);
			((Buffer) buffer).flip();
			short[] data = new short[pixels];
			buffer.get(data);
			PrintImage(data);
		} else {
			ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
			bitmap.copyPixelsToBuffer(buffer);
			((Buffer) buffer).flip();
			byte[] data = new byte[bitmap.getByteCount()];
			buffer.get(data);
			PrintImageEx(data, bytesPerPixel);
		}
		// The bitmap is recycled and nulled so the same line cannot be printed twice; a new line
		// needs initCanvas.
		bitmap.recycle();
		bitmap = null;
	}
}
