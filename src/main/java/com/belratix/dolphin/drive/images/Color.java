/*
 * An RGBA color whose channels are stored as shorts, cast from int with no clamping, and packed
 * into an Android ARGB int for drawing; lerp blends into one shared static instance.
 */
package com.belratix.dolphin.drive.images;

public class Color
{
	public short r;
	public short g;
	public short b;
	public short a;
	
	/**
	 * Every lerp call writes its result into this instance, so the next blend from any Color
	 * overwrites it; copy the result if it must be kept.
	 */
	static Color cachedColor = new Color(255,255,255,255);
	
	public Color( int r, int g, int b )
	{
		set(r,g,b,255);
	}
	
	public Color( int r, int g, int b, int a )
	{
		set(r, g, b, a);
	}
	
	public Color( Color copyMe )
	{
		set(copyMe.r, copyMe.g, copyMe.b, copyMe.a);
	}
	
	/**
	 * Leaves alpha as it was, so reset() turns the color white but keeps its alpha.
	 */
	public void set(int r, int g, int b)
	{
		this.r = (short)r;
		this.b = (short)b;
		this.g = (short)g;
	}
	
	public void set(int r, int g, int b, int a)
	{
		this.r = (short)r;
		this.b = (short)b;
		this.g = (short)g;
		this.a = (short)a;
	}
	
	public void set(Color color)
	{
		r = color.r;
		g = color.g;
		b = color.b;
		a = color.a;
	}
	
	public int toARGB()
	{
		return android.graphics.Color.argb( a, r, g, b);
	}
	
	public void reset()
	{
		set(255,255,255);
	}
	
	@Override
	public boolean equals( Object color )
	{
		if( color instanceof Color )
		{
			Color other = (Color)color;
			return other.r == r && other.g == g && other.b == b && other.a == a; 
		}
		return false;
	}
	
	/**
	 * Blends each channel and truncates the result; t = 0.25 from r = 0 to r = 200 gives 50.
	 */
	public Color lerp( Color to, float t )
	{
		float f = 1 - t;
		cachedColor.r = (short) (int) ( r * f + to.r * t ); 
		cachedColor.g = (short) (int) ( g * f + to.g * t ); 
		cachedColor.b = (short) (int) ( b * f + to.b * t ); 
		cachedColor.a = (short) (int) ( a * f + to.a * t ); 
		return cachedColor;
	}
}
