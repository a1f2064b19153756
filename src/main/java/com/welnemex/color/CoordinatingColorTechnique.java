/*
 * Derives coordinating colours from one RGB colour by rotating its hue in HSV space while keeping
 * saturation and value. similarColor maps a scheme type to a hue offset, coordinateColors returns
 * the two colours at plus and minus that offset, and complementColors returns the one at 180
 * degrees.
 */
package com.welnemex.color;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public abstract class CoordinatingColorTechnique {

	public static int[] similarColor( int type , int r, int g, int b) {
		int[] colors;
        // Type 1 gives ±120, 2 gives ±90 plus the complement, 3 gives ±30 and 5 gives ±150; any
        // other type, including 0 and 4 from types(), returns just the input colour. Pure red with
        // type 1 yields green (hue 120) and blue (hue 240).
        switch (type) {
			case (1):
				colors = coordinateColors( r,g,b , 120.f );
				break;
			case (2):
				int[] complement = complementColors(r, g, b);
				int[] others = coordinateColors(r, g, b, 90.f);
				colors = new int[]{others[0] , others[1] , complement[0]};
				break;
			case (3):
				colors = coordinateColors( r,g,b , 30.f );
				break;
			case (5):
				colors = coordinateColors( r,g,b , 150.f );
				break;
			default:
				int baseColor = android.graphics.Color.rgb( r,g,b );
				colors = new int[]{baseColor};
				break;
        }
        return colors;
	}
	
	public static int[] similarColors( int type , int rgb ) {
		return similarColor(type , Color.red(rgb) , Color.green(rgb) , Color.blue(rgb));
	};
	
	public static int[] complementColors( int r , int g , int b ) {
        float[] hsb = new float[3];
        Color.RGBToHSV(  r , g , b , hsb );
        hsb[0] = addDegrees( hsb[0] , 180 );
        return new int[]{ Color.HSVToColor(hsb) };
	}
	
	public static int[] coordinateColors( int r , int g , int b , float degreeDifference ) {
		float[] hsb = new float[3];
		Color.RGBToHSV( r , g , b , hsb );
		float upHue = addDegrees( hsb[0] , degreeDifference );
		float downHue = addDegrees( hsb[0] , -1.f * degreeDifference );
		return new int[] {Color.HSVToColor( new float[]{ upHue , hsb[1] , hsb[2] } ) , Color.HSVToColor( new float[]{ downHue , hsb[1] , hsb[2] } )};
	}
	
	/**
	 * One wrap is enough because the hue starts in [0,360) and offsets here are at most 180; for
	 * example 0 - 120 becomes 240.
	 */
	private static float addDegrees( float base , float added ) {
		base += added;
		if ( base > 360 ) {
			base -= 360;
		} else if ( base < 0 ) {
			base += 360;
		}
		return base;
	}
	
	public static List<Integer> types() {
		List<Integer> list = new ArrayList<Integer>();
		list.add(0);list.add(1);list.add(2);list.add(3);list.add(4);list.add(5);
		return list;
	}
}
