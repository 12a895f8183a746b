package com.norbezo.android;

import android.content.Context;
import android.widget.ImageView;

/**
 * The ImageView that fills each cell of the picture grid.
 */
public class ImageViewExt extends ImageView {
	public ImageViewExt(Context context) {
		super(context);
	}
}
