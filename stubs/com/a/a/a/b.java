/*
 * Stand-in for outside motion-detection code that no registry serves: a small working replacement
 * written here with only the members the app calls.
 */
package com.a.a.a;

/**
 * Frame-to-frame motion detection: a pixel has changed when its brightness moved by more than
 * PIXEL_DIFFERENCE (of 255) since the reference frame; motion is more changed pixels than the
 * threshold.
 */
public class b implements a_2 {

	/** Brightness change that makes one pixel count as changed. */
	public static final int PIXEL_DIFFERENCE = 32;

	private int threshold = 100;
	private int[] reference = null;
	private int referenceWidth, referenceHeight;

	@Override
	public synchronized void a() {
		reference = null;
	}

	@Override
	public synchronized int[] b() {
		return reference;
	}

	@Override
	public synchronized void a(int threshold) {
		this.threshold = threshold;
	}

	@Override
	public synchronized boolean a(int[] rgb, int width, int height) {
		if (rgb == null) {
			return false;
		}
		int count = Math.min(rgb.length, width * height);
		boolean motion = false;
		// A frame of another size cannot be compared; it only becomes the new reference.
		if (reference != null && referenceWidth == width && referenceHeight == height) {
			int changed = 0;
			for (int i = 0; i < count; i++) {
				if (Math.abs(brightness(rgb[i]) - brightness(reference[i])) > PIXEL_DIFFERENCE) {
					changed++;
				}
			}
			motion = changed > threshold;
		}
		reference = rgb.clone();
		referenceWidth = width;
		referenceHeight = height;
		return motion;
	}

	private static int brightness(int argb) {
		return (((argb >> 16) & 0xff) + ((argb >> 8) & 0xff) + (argb & 0xff)) / 3;
	}
}
