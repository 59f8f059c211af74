/*
 * Static helpers over ARGB pixel arrays stored row-major, index y*width + x: colour tests, scans
 * along a row or column for the first pixel that passes or fails a test, and colour arithmetic
 * over arrays or strips. Row scans return column indices and column scans return row indices. On a
 * miss, scans toward the start return 0 and scans toward the end return the last index, so a miss
 * cannot be told from a hit at the edge. Coordinates are not validated, so ones outside the array
 * throw from the array access.
 */
package com.ixlavio.mirror_test;

import android.graphics.Color;

public final class PixelScanner {

	private static float[] hsvBuffer = new float[3];

	/**
	 * Green must exceed both red and blue by more than 30: (100, 200, 150) passes with margins 100
	 * and 50, while (100, 140, 120) fails with 20 over blue. Alpha is ignored.
	 */
	public static boolean isGreenDominant(int pixel) {
		int r = Color.red(pixel);
		int g = Color.green(pixel);
		int b = Color.blue(pixel);
		int greenDelta = g - r;
		int greenBlueDelta = g - b;
		return ((greenDelta > 30) && (greenBlueDelta > 30));
	}

	/**
	 * Intersection over union of the intervals [v1, v2] and [v3, v4], with endpoints in either
	 * order: [0, 10] and [5, 15] overlap by 5 in a union of 15, giving 0.333. Disjoint intervals
	 * give 0, and a zero union returns 0 instead of dividing.
	 */
	public static double overlapRatio(double v1, double v2, double v3, double v4)
	{
		double l1 = v1 > v2 ? v2 : v1;
		double l2 = v3 > v4 ? v4 : v3;
		double r1 = v1 > v2 ? v1 : v2;
		double r2 = v3 > v4 ? v3 : v4;
		double overlap = Math.max(0, Math.min(r1, r2) - Math.max(l1, l2));
		double total = (r1 - l1) + (r2 - l2) - overlap;
		if (total <= 0) {
		    return 0;
		}
		return overlap / total;
	}

	public static int pixelAt(int px[], int width, int x, int y)
	{
		  int pos = width * y + x;
		  return px[pos];
	}//pixelAt

	/**
	 * Walks left along row y from column x to column 0 inclusive and returns the column of the
	 * first green-dominant pixel, x itself included.
	 */
	public static int scanUpGreen(int px[], int width, int x, int y)
	{
		int offset = width * y;
		int pos_start = x + offset;
		int pos = pos_start;
		while (pos >= pos_start - x)
		{
			if (isGreenDominant(px[pos]))
				return pos - pos_start + x;
			pos--;
		}//while
		return 0;
	}//scanUpGreen()

	/**
	 * Red counterpart of isGreenDominant with the same margin, so no pixel passes both tests.
	 */
	public static boolean isRedDominant(int pixel) {
		int r = Color.red(pixel);
		int g = Color.green(pixel);
		int b = Color.blue(pixel);
		int redDelta = r - g;
		int redBlueDelta = r - b;
		return ((redDelta > 30) && (redBlueDelta > 30));
	}

	/**
	 * Returns the first non-red column at or left of x, the left end of a red run through x; a
	 * non-red x returns x.
	 */
	public static int scanUpNotRed(int px[], int width, int x, int y)
	{
		int offset = width * y;
		int pos_start = x + offset;
		for(int pos = pos_start; pos >= offset; pos--)
		{
			if (!isRedDominant(px[pos]))
				return pos - offset;
		}//for
		return 0;
	}//scanUpNotRed

	public static int scanUpNotGreen(int px[], int width, int x, int y)
	{
		int offset = width * y;
		int pos_start = x + offset;
		for(int pos = pos_start; pos >= offset; pos--)
		{
			if (!isGreenDominant(px[pos]))
				return pos - offset;
		}//for
		return 0;
	}//scanUpNotGreen

	public static boolean isDark(int pixel) {
		int r = Color.red(pixel);
		int g = Color.green(pixel);
		int b = Color.blue(pixel);
		return (r < 70) && (g < 70) && (b < 70);
	}

	public static int scanUpNotDark(int px[], int width, int x, int y)
	{
		int offset = width * y;
		int pos_start = x + offset;
		for(int pos = pos_start; pos >= offset; pos--)
		{
			if (!isDark(px[pos]))
				return pos - offset;
		}//for
		return 0;
	}//scanUpNotDark

	/**
	 * Forward scans walk right from x to the row's last column and return width-1 when no pixel
	 * qualifies.
	 */
	public static int scanForwardNotDark(int px[], int width, int x, int y)
	{
		int offset = width * y;
		int end = offset + width;
		int pos_start = x + offset;
		for (int pos = pos_start; pos < end; pos++)
		{
			if(!isDark(px[pos])) {
			    return pos - offset;
            }
		}//for
		return width - 1;
	}//ScanForwardNotDark

	public static int scanForwardNotRed(int px[], int width, int x, int y)
	{
		int offset = width * y;
		int end = offset + width;
		int pos_start = x + offset;
		for (int pos = pos_start; pos < end; pos++)
		{
			if(!isRedDominant(px[pos])) {
			    return pos - offset;
            }
		}//for
		return width - 1;
	}//ScanForwardNotRed

	public static int scanForwardNotGreen(int px[], int width, int x, int y)
	{
		int offset = width * y;
		int end = offset + width;
		int pos_start = x + offset;
		for (int pos = pos_start; pos < end; pos++)
		{
			if(!isGreenDominant(px[pos])) {
			    return pos - offset;
            }
		}//for
		return width - 1;
	}//ScanForwardNotGreen

	public static int scanUpRed(int px[], int width, int x, int y)
	{
		int offset = width * y;
		int pos_start = x + offset;
		int pos = pos_start;
		while (pos >= offset)
		{
			if(isRedDominant(px[pos]))
				return pos - offset;
			pos--;
		}//while
		return 0;
	}//scanUpRed

	public static int scanForwardGreen(int px[], int width, int x, int y)
	{
		int offset = width * y;
		int end = offset + width;
		int pos_start = x + offset;
		for (int pos = pos_start; pos < end; pos++)
		{
			if(isGreenDominant(px[pos])) {
			    return pos - offset;
            }
		}//for
		return width - 1;
	}//scanForwardGreen

	public static int scanForwardRed(int px[], int width, int x, int y)
	{
		int offset = width * y;
		int end = offset + width;
		int pos_start = x + offset;
		for (int pos = pos_start; pos < end; pos++)
		{
			if(isRedDominant(px[pos])) {
			    return pos - offset;
            }
		}//for
		return width - 1;
	}//scanForwardRed

	/**
	 * Downward column scans return the first qualifying row at or below y, else height-1; the
	 * scanBack methods walk up and return 0 on a miss.
	 */
	public static int scanDownNotGreen(int px[], int width, int height, int x, int y)
	{
		for (; y < height; y++)
		{
			if (!isGreenDominant(px[width * y + x]))
				return y;
		}//for
		return height - 1;
	}//scanDownNotGreen

	public static int scanDownToGreen(int px[], int width, int height, int x, int y)
	{
		for (; y < height; y++)
		{
			if (isGreenDominant(px[width * y + x]))
				return y;
		}//for
		return height - 1;
	}//scanDownToGreen

	public static int scanDownNotRed(int px[], int width, int height, int x, int y)
	{
		for (; y < height; y++)
		{
			if (!isRedDominant(px[width * y + x]))
				return y;
		}//for
		return height - 1;
	}//scanDownNotRed

	public static int scanDownToRed(int px[], int width, int height, int x, int y)
	{
		for (; y < height; y++)
		{
			if (isRedDominant(px[width * y + x]))
				return y;
		}//for
		return height - 1;
	}//scanDownToRed

	public static int scanBackNotGreen(int px[], int width, int x, int y)
	{
		for (; y >= 0; y--)
		{
			if (!isGreenDominant(px[width * y + x]))
				return y;
		}//for
		return 0;
	}//scanBackNotGreen
	
	public static int scanBackGreen(int px[], int width, int x, int y)
	{
		for (; y >= 0; y--)
		{
			if (isGreenDominant(px[width * y + x]))
				return y;
		}//for
		return 0;
	}//scanBackGreen

	public static int scanBackNotRed(int px[], int width, int x, int y)
	{
		for (; y >= 0; y--)
		{
			if (!isRedDominant(px[width * y + x]))
				return y;
		}//for
		return 0;
	}//scanBackNotRed
	
	public static int scanBackRed(int px[], int width, int x, int y)
	{
		for (; y >= 0; y--)
		{
			if (isRedDominant(px[width * y + x]))
				return y;
		}//for
		return 0;
	}//scanBackRed

	/**
	 * Multiplies each channel by ratio, truncating and capping at 255, and sets alpha to 255:
	 * ratio 1.5 turns 200 into 255 and 100 into 150.
	 */
	public static void scaleBrightness(int pixels[], float ratio)
	{
		for (int i = 0; i < pixels.length; i++)
		{
			int r = Math.min(255, (int)(Color.red(pixels[i]) * ratio));
			int g = Math.min(255, (int)(Color.green(pixels[i]) * ratio));
			int b = Math.min(255, (int)(Color.blue(pixels[i]) * ratio));
			pixels[i] = Color.argb(255,r,g,b);
		}//for
	}//scaleBrightness

	/**
	 * The compound += converts the running sum back to int on each step, dropping the fraction
	 * every time.
	 */
	public static int totalColorDistance(int pixels[], int targetColor)
	{
	    int total = 0;
	    for ( int i=0; i<pixels.length; i++)
	    {
	        total += colorDistance(pixels[i], targetColor);
	    }//for
	    return total;
	}//totalColorDistance

    /**
     * Sums distances along row y from column x1 to x2 inclusive.
     */
    public static int sumDistanceBlock(int px[] ,int width, int x1, int x2, int y, int targetColor)
    {
       int start = x1 + width * y;
       int end = x2 + width * y;
       int total = 0;
       for (int i = start; i <= end; i++)
         {
           int c = px[i];
           total += colorDistance(c, targetColor);
         }//for
       return total;
    }//sumDistanceBlock

    /**
     * Sums distances down column x from row y1 to y2 inclusive, stepping one row of width entries
     * at a time.
     */
    public static int sumDistanceRegion(int px[] ,int width, int y1, int y2, int x, int targetColor)
    {
       int start = y1 * width + x;
       int end = y2 * width + x;
       int total = 0;
       for (int i = start; i <= end; i=i+width)
         {
           int c = px[i];
           total += colorDistance(c, targetColor);
         }//for
       return total;
      }//sumDistanceRegion

	/**
	 * Scales each channel's distance from 128 by newContrast, adds newBrightness, clamps to 0..255
	 * and keeps alpha. Example: red 200 with contrast 1.5 and brightness 10 gives 128 + 108 = 236,
	 * then 246.
	 */
	public static void adjustContrastBrightness(int inp[], float newContrast, float newBrightness)
	{
	    for (int i = 0; i < inp.length; i++)
	    {
	    	int pixel = inp[i];
	    	int alpha = Color.alpha(pixel);
	    	int red = Color.red(pixel);
	    	int grn = Color.green(pixel);
	    	int blu = Color.blue(pixel);
	    	int newRed = Math.max(0, Math.min(255, (int)((int)((red - 128) * newContrast + 128.0f) + newBrightness)));
	    	int newGrn = Math.max(0, Math.min(255, (int)((int)((grn - 128) * newContrast + 128.0f) + newBrightness)));
	    	int newBlu = Math.max(0, Math.min(255, (int)((int)((blu - 128) * newContrast + 128.0f) + newBrightness)));
	    	inp[i] = Color.argb(alpha, newRed, newGrn, newBlu);
	    }//for
	}//adjustContrastBrightness

	/**
	 * Euclidean distance between the RGB parts, ignoring alpha, from 0 up to about 441.7 for black
	 * against white.
	 */
	public static double colorDistance(int aColor1, int aColor2)
	{
		double sq1 = Math.pow((Color.red(aColor2) - Color.red(aColor1)),2);
		double sq2 = Math.pow((Color.green(aColor2) - Color.green(aColor1)),2);
		double sq3 = Math.pow((Color.blue(aColor2) - Color.blue(aColor1)),2);
		double sum  =  sq1 + sq2;
		sum = sq3 + sum;
		double distance = Math.sqrt(sum);
		return(distance);
	}//colorDistance

}
