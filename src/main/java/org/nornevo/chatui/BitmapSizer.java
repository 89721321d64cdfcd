/*
 * Computes a power-of-two downsampling factor for BitmapFactory decoding from an image's measured
 * bounds and a requested target size.
 */
package org.nornevo.chatui;

import android.graphics.BitmapFactory;

import java.util.regex.Pattern;

public class BitmapSizer {

	static {
		Pattern.compile("https?://[a-z0-9\\-\\.]+[a-z]{2,}/.+\\.(png|jpg|jpeg|gif)[^\\s\\n]*", Pattern.CASE_INSENSITIVE);
	}

	/**
	 * Expects options already filled by a bounds-only decode. Example: 4000x3000 requested at
	 * 1000x1000 halves to 2000x1500, and factor 2 gives 1000x750, which fits, so it returns 2.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Double the sample size until both halved dimensions fit the requested size.
			while (halfWidth / inSampleSize > reqWidth || halfHeight / inSampleSize > reqHeight) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

}
