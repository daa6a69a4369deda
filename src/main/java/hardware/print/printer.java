package hardware.print;

import android.graphics.Bitmap;
import android.graphics.Paint;

public class printer 
{

	/**
	 * Loads the native hardware-print library on first use of the class; the native methods below
	 * need it.
	 */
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
	
	public int lineSpacing = 24;
	public Paint paint;
	public Bitmap bitmap;
						
	public native static int Open();
	public native static int PrintImage(short[] data );
	public native static int PrintImageEx(byte[] data, int length );  
	

	public printer ()
	{
		paint = new Paint();
	}		
}
