package com.miralin.android;

import com.miralin.stubs.MPStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * Starts the app as Android does, with Robolectric as its host: the stub server serves silent sample
 * sounds from target/samples and takes the tracking events; the main looper runs until the downloads end.
 * Not part of the test run: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class MPLauncher {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		File folder = new File("target/samples");
		folder.mkdirs();
		for (MPWavFileManager.MPWavFileInfo info : (MPWavFileManager.MPWavFileInfo[]) MPAppTestBase.getStatic(MPWavFileManager.class, "wavFiles")) {
			File file = new File(folder, info.getBaseFilename());
			// Only files whose length differs are rewritten, so later runs reuse target/samples.
			if (file.length() != info.getPreKnownLength()) {
				MPStubServer.writeSilentWav(file, info.getPreKnownLength());
			}
		}
		MPStubServer server = new MPStubServer(folder);
		// Must come before the activity is built, or its first requests bypass the server.
		server.useAsProxy();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Prints nothing until the downloads and tracking posts queued at start have ended.
		MPAppTestBase.waitForAsyncTasks();

		for (File file : new File(activity.getFilesDir(), "Sample-wav").listFiles()) {
			System.out.println("MPLauncher: downloaded " + file.getName() + ", " + file.length() + " bytes");
		}
		System.out.println("MPLauncher: all downloaded: " + MPWavFileManager.getInstance(activity).isAllDownloaded());
		System.out.println("MPLauncher: tracking events received: " + server.events);
		server.stop();
	}
}
