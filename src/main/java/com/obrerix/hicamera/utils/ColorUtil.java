/*
 * Blends two ARGB colors by linear interpolation on each channel, clamping the fraction to 0..1
 * and rounding each channel.
 */
package com.obrerix.hicamera.utils;

import android.graphics.Color;

public class ColorUtil {

	public static int computeGradientColor(int fromColor,int toColor,float fraction){
		fraction=fraction<0?0:fraction;
		fraction=fraction>1?1:fraction;
		int a = Color.alpha(toColor) -  Color.alpha(fromColor);
		int r = Color.red(toColor) -  Color.red(fromColor);
		int g = Color.green(toColor) -  Color.green(fromColor);
		int b = Color.blue(toColor) -  Color.blue(fromColor);
		
		// Example: from opaque black to opaque white at 0.5, each color channel is round(0 + 255 *
		// 0.5) = 128, giving 0xFF808080.
		return Color.argb(Math.round(Color.alpha(fromColor) + a*fraction), Math.round(Color.red(fromColor) + r*fraction), Math.round(Color.green(fromColor) + g*fraction), Math.round(Color.blue(fromColor) + b*fraction));
	}
	
	

}
