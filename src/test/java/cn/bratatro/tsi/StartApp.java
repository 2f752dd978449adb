package cn.bratatro.tsi;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import photoservices.PhotoServicesStub;

/**
 * The README's start command (mvn -B test -Dtest=StartApp): the host's part only. It starts the
 * photo-services stand-in on the sample catalogue, launches the app from its manifest's launcher
 * intent and writes the screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// If stub.sample is not set, getProperty gives null and new File(null) throws a
		// NullPointerException.
		PhotoServicesStub services = PhotoServicesStub.start(new File(System.getProperty("stub.sample")));
		try {
			Application app = RuntimeEnvironment.getApplication();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// Null here means the manifest declares no launcher activity.
			assertNotNull(launch);
			Activity activity = Robolectric.buildActivity(
					Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
					.setup().get();
			View screen = activity.getWindow().getDecorView();
			// createBitmap throws on a zero width, so the wait must come first.
			TestSupport.waitUntil(() -> screen.getWidth() > 0);
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File png = new File("target/start-screen.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen written to " + png.getAbsolutePath());
		} finally {
			services.stop();
		}
	}
}
