package com.miralin.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.miralin.stubs.MPStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;

/**
 * Each test starts the app as a new run: the stub server on a fresh served folder, the app's static state
 * cleared as in a new process, and the seven sample sounds already at full size in files/Sample-wav (sparse, nothing travels).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MPAppTestBase {

	protected File served;
	protected File samples;
	protected MPStubServer server;

	@Before
	public void startRun() throws Exception {
		served = new File(RuntimeEnvironment.getApplication().getCacheDir(), "served");
		served.mkdirs();
		server = new MPStubServer(served);
		// Points the JVM's http proxy at the server before any activity starts, so the app's own
		// URLs reach it.
		server.useAsProxy();
		// Static fields outlive a test in the same JVM. They are cleared here so each test starts
		// as a fresh process.
		setStatic(MPWavFileManager.class, "instance", null);
		setStatic(MPUsageTracker.class, "usageEventsCount", 0L);
		setStatic(MPUsageTracker.class, "timeMillisWhenLastBackgroundEventFired", 0L);
		setStatic(MainActivity.class, "currentUserId", 0);
		samples = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Sample-wav");
		samples.mkdirs();
		for (MPWavFileManager.MPWavFileInfo info : (MPWavFileManager.MPWavFileInfo[]) getStatic(MPWavFileManager.class, "wavFiles")) {
			// wavFiles is a static array shared by all tests, so its download counts are reset
			// too.
			info.setAlreadyDownloadedLength(0);
			try (RandomAccessFile file = new RandomAccessFile(new File(samples, info.getBaseFilename()), "rw")) {
				// Only the length is set. This makes a sparse file of the expected size with no
				// bytes written.
				file.setLength(info.getPreKnownLength());
			}
		}
	}

	@After
	public void endRun() throws Exception {
		// Waits for downloads and tracking posts so that none of them reach a stopped server.
		waitForAsyncTasks();
		server.stop();
	}

	/** runs the main looper until the AsyncTasks queued so far (downloads, tracking posts) have ended */
	public static void waitForAsyncTasks() throws Exception {
		// SERIAL_EXECUTOR runs tasks in order, so this marker is done only after every task queued
		// before it has finished.
		FutureTask<Void> marker = new FutureTask<Void>(() -> { }, null);
		AsyncTask.SERIAL_EXECUTOR.execute(marker);
		while (!marker.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Runs the callbacks that the last task posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Object getStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
