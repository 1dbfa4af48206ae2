package com.ixrovik.presencepro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the app from its launcher under Robolectric against the
 * server stand-in, follows it from screen to screen, prints each screen's activity and texts and
 * writes a PNG of it under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		System.out.println("server stand-in: " + server.getUrl());
		Intent next = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		File dir = new File("target/screens");
		dir.mkdirs();
		for (int n = 1; next != null && n <= 10; n++) {
			// The intent's component names the class, and asSubclass throws if it is not an
			// Activity; setup() takes the screen through create, start and resume.
			final Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			try {
				// Peeking leaves the started intent queued, so getNextStartedActivity below can
				// still take it.
				waitFor(() -> screen.isFinishing() || shadowOf(screen).peekNextStartedActivity() != null);
			} catch (AssertionError stays) {
				// the screen waits for the user
			}
			View root = screen.getWindow().getDecorView();
			StringBuilder texts = new StringBuilder();
			collectTexts(root, texts);
			System.out.println("screen " + n + ": " + screen.getClass().getName() + texts);
			// A decor view that was never laid out has zero width or height, and createBitmap
			// rejects that, so each side is at least 1.
			Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			try (FileOutputStream out = new FileOutputStream(new File(dir, n + "-" + screen.getClass().getSimpleName() + ".png"))) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			// This removes the intent from the queue; if the screen started nothing it is null and
			// the loop stops.
			next = shadowOf(screen).getNextStartedActivity();
		}
	}

	private static void collectTexts(View view, StringBuilder out) {
		// A hidden or gone view skips its whole subtree, so its children are not printed even if
		// they are VISIBLE themselves.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
