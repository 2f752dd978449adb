package cn.bratatro.tsi;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import cn.bratatro.tsi.common.TSIApp;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import photoservices.PhotoServicesStub;

/** Shared by the tests: a catalogue for the photo-services stand-in, waiting, and a clean app state. */
public final class TestSupport {
	private TestSupport() {
	}

	/** Starts the stand-in on photos "Photo 0" .. "Photo n-1" with counts taken from the index. */
	static PhotoServicesStub startServices(int n) throws IOException {
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			// For example, i = 3 gives "Photo 3|owner3|Description 3|103|203|303".
			lines.add("Photo " + i + "|owner" + i + "|Description " + i + "|" + (100 + i) + "|" + (200 + i) + "|" + (300 + i));
		}
		File catalogue = File.createTempFile("catalogue", ".txt");
		catalogue.deleteOnExit();
		Files.write(catalogue.toPath(), lines);
		return PhotoServicesStub.start(catalogue);
	}

	/**
	 * Lets the requests that the app still has under way end first, so that none of them reaches
	 * the next test, then stops the stand-in.
	 */
	static void stopServices(PhotoServicesStub stub) throws InterruptedException {
		// Repeats until a full pass sees no new request: each pass may let a finished task post a
		// callback that starts another request.
		int seen;
		do {
			seen = stub.requests().size();
			CountDownLatch done = new CountDownLatch(1);
			// The serial executor runs tasks in order, so this marker runs only after every task
			// queued before it.
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			waitUntil(() -> done.getCount() == 0);
			// Delivers the callbacks that the finished background tasks posted to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
		} while (seen != stub.requests().size());
		stub.stop();
	}

	/** Runs the main looper until the condition holds; background tasks go on meanwhile. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// A 60 s deadline; the condition is checked after each idle, so one already true returns
		// after a single idle.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// Gives background threads time to post results before the next idle.
			Thread.sleep(20);
		}
	}

	/** Runs the main looper one message at a time, so a state between two messages is seen. */
	static void stepUntil(BooleanSupplier condition) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 20000;
		// Sleeps when the queue is empty because background work may post later; otherwise runs
		// exactly one message and checks again.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			if (looper.isIdle()) {
				Thread.sleep(10);
			} else {
				looper.runOneTask();
			}
		}
	}

	/** The app keeps its photo lists and sign-in in static fields, which outlive one test. */
	static void resetApp() throws IllegalAccessException {
		for (Field field : ShowPhotoActivity.class.getDeclaredFields()) {
			// Every static List field is cleared, not only the photo lists; each stays null until
			// the activity loads it again.
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == List.class) {
				field.setAccessible(true);
				field.set(null, null);
			}
		}
		TSIApp.setFacebookAccessToken(null);
		TSIApp.resetNetworkSettingsMessageEnabled();
	}

	/** A touch event now, with one pointer for each x, y pair. */
	public static MotionEvent touchEvent(int action, float... xy) {
		// Integer division drops an odd last value, so touchEvent(a, 1, 2, 3) makes one pointer at
		// (1, 2).
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids match the indexes, 0 to n-1, as the pinch test's ACTION_POINTER_DOWN
			// index 1 needs.
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// Down time equals event time; the trailing arguments give meta and button state 0, x and
		// y precision 1, then device id, edge flags, source and flags all 0.
		return MotionEvent.obtain(t, t, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
