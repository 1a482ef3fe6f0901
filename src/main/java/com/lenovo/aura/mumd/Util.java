/*
 * Unit conversion for layout code that needs sizes in pixels.
 */
package com.lenovo.aura.mumd;

import android.content.Context;

/**
 * Small view helpers shared by the activities and views.
 */
public class Util {

	/**
	 * Converts density-independent pixels to whole screen pixels, rounded to the nearest pixel.
	 */
	public static int dp2Px(float dp, Context context) {
		// Adding 0.5 before truncating rounds to the nearest pixel, so 3 dp at density 1.5 gives
		// 4.5 + 0.5 = 5 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
