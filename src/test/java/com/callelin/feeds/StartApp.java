package com.callelin.feeds;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the local server, then Mth on a fresh install under
 * Robolectric, waits for the first screen with its rows, saves target/start.png and prints the
 * texts on screen. It is not one of the tests (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Mth mth = Harness.startMth();
		// This waits until the rows for sites 10 and 11 show their titles.
		Harness.rowTitles(mth, 10);
		Harness.rowTitles(mth, 11);
		// This gives the pictures three seconds of wall time to arrive.
		long pictures = System.currentTimeMillis() + 3000;
		Harness.waitFor("the pictures", () -> System.currentTimeMillis() > pictures);
		View root = mth.getWindow().getDecorView();
		// The bitmap has the decor view's full size, so the whole window is captured.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// The pictures fade in from their first frame, so the window is drawn again a second later.
		root.draw(new Canvas(bitmap));
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + png.getAbsolutePath());
		System.out.println("Texts on screen:");
		for (String text : Harness.texts(root))
			System.out.println("  " + text.replace('\n', ' '));
	}
}
