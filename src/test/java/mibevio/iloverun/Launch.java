/*
 * Starts the launcher activity under Robolectric, draws its window into a bitmap and writes it as
 * a PNG. It checks nothing and exists to capture the screen.
 */
package mibevio.iloverun;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (see README): opens the launcher activity under Robolectric and saves a picture
 * of its screen to target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(mainactivity.class).setup().get();
		View decor = activity.getWindow().getDecorView();
		// setup() has already laid the window out, so the decor view has a real width and height
		// to size the bitmap.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// NATIVE graphics mode makes this draw produce real pixels instead of a blank bitmap.
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + file);
	}
}
