/*
 * Stand-in for outside motion-detection code that no registry serves: a small working replacement
 * written here with only the members the app calls.
 */
package com.a.a.a;

/**
 * Motion detection on RGB frames: each frame is compared with the one before it.
 */
public interface a_2 {

	/** Forgets the reference frame, so the next frame only becomes the new reference. */
	void a();

	/** The reference frame (the last frame given), or null before the first one. */
	int[] b();

	/** Sets how many pixels must change between two frames for them to count as motion. */
	void a(int threshold);

	/**
	 * Compares an RGB frame with the reference and keeps it as the new reference. True when more
	 * pixels than the threshold changed; the first frame after a reset gives false.
	 */
	boolean a(int[] rgb, int width, int height);
}
