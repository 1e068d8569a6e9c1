/*
 * Drives the sample-sound download through a real MainActivity start. Each test sets up metro.wav
 * in the served folder and locally, starts the activity, drains the queued tasks and compares the
 * local bytes with the served bytes. The cases cover a fresh download under the progress dialog, a
 * download taken over by a recreated activity and a resume with a Range request. They also cover
 * starting over when the server ignores Range or answers 416, a response without a length, and a
 * name the server lacks.
 */
package com.miralin.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.widget.TextView;

import com.miralin.mp_android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

public class MPWavFileManagerTest extends MPAppTestBase {

	private byte[] metro;

	// serves a full-size metro.wav of random bytes; files/Sample-wav holds localBytes as metro.wav (null: none)
	private void prepareMetro(byte[] localBytes) throws Exception {
		metro = new byte[607460];
		// A fixed seed gives the same bytes on every run, so a mismatch points at the download and
		// not at the data.
		new Random(1).nextBytes(metro);
		Files.write(new File(served, "metro.wav").toPath(), metro);
		File local = new File(samples, "metro.wav");
		// startRun left a full-size file here; it is deleted so the manager does not count
		// metro.wav as already downloaded.
		local.delete();
		if (localBytes != null) {
			Files.write(local.toPath(), localBytes);
		}
	}

	private MainActivity startAndDownload() throws Exception {
		// Clearing the singleton lets a second call in the same test build a fresh manager that
		// rescans the files, as a new process would.
		setStatic(MPWavFileManager.class, "instance", null);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForAsyncTasks();
		return activity;
	}

	private void assertMetroDownloaded(MainActivity activity) throws Exception {
		assertArrayEquals(metro, Files.readAllBytes(new File(samples, "metro.wav").toPath()));
		assertTrue(MPWavFileManager.getInstance(activity).isAllDownloaded());
	}

	@Test
	public void missingFileIsDownloadedWholeUnderTheProgressDialog() throws Exception {
		prepareMetro(null);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog is already showing when setup() returns, before any queued task has run.
		assertTrue(ShadowDialog.getShownDialogs().contains(dialog));
		assertEquals(activity.getString(R.string.message_progress), ((TextView) dialog.findViewById(R.id.downloadProgressText)).getText().toString());
		waitForAsyncTasks();
		assertFalse(dialog.isShowing());
		assertMetroDownloaded(activity);
	}

	@Test
	public void aRecreatedActivityTakesOverTheDownloadAndItsDialog() throws Exception {
		prepareMetro(null);
		// A blocking task queued first on the serial executor holds the download back, so it is
		// still pending while the activity is recreated.
		CountDownLatch rotated = new CountDownLatch(1); // the download waits for the rotation
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { rotated.await(); } catch (InterruptedException e) { } });
		MainActivity recreated;
		try {
			recreated = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
		} finally {
			// Released in finally so the executor is never left blocked when recreate fails.
			rotated.countDown();
		}
		// The dialog's base context is the recreated activity, so the manager rebuilt the dialog
		// on the new instance.
		assertSame(recreated, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
		waitForAsyncTasks();
		assertMetroDownloaded(recreated);
	}

	@Test
	public void partialFileIsResumedWithARangeRequest() throws Exception {
		prepareMetro(null);
		// A 100000-byte prefix, so the request asks for "bytes=100000-" and the server answers 206
		// with the rest.
		Files.write(new File(samples, "metro.wav").toPath(), Arrays.copyOf(metro, 100000));
		MainActivity activity = startAndDownload();
		assertTrue(ShadowLog.getLogsForTag("MPWavFileManager").stream().anyMatch(log -> log.msg.startsWith("Resuming download for:metro.wav byte:100000")));
		assertMetroDownloaded(activity);
	}

	@Test
	public void downloadStartsOverWhenTheServerCannotResume() throws Exception {
		// a server that ignores Range answers 200 with the whole file: it replaces what was there
		prepareMetro(new byte[100000]);
		// With Range ignored, the server answers 200 with the whole file, and the 100000 zero
		// bytes must be replaced, not appended to.
		server.ignoreRange = true;
		assertMetroDownloaded(startAndDownload());

		// a local file longer than the server's: 416, the local file is deleted and fetched whole
		prepareMetro(new byte[700000]);
		server.ignoreRange = false;
		assertMetroDownloaded(startAndDownload());
	}

	@Test
	public void aServerThatOmitsTheLengthStillGivesTheWholeFile() throws Exception {
		// Without a length the body is chunked; both the whole fetch and the resume from byte
		// 100000 must still yield the exact bytes.
		server.omitLength = true;
		prepareMetro(null);
		assertMetroDownloaded(startAndDownload());
		prepareMetro(Arrays.copyOf(metro, 100000));
		assertMetroDownloaded(startAndDownload());
	}

	@Test
	public void aNameTheServerLacksFails() throws Exception {
		// prepareMetro is not called, so the served folder has no metro.wav and the server answers
		// 404.
		new File(samples, "metro.wav").delete();
		MainActivity activity = startAndDownload();
		assertTrue(ShadowLog.getLogsForTag("MPWavFileManager").stream().anyMatch(log -> log.msg.equals("File status - metro.wav:FILE_DOWNLOAD_FAILED")));
		assertFalse(MPWavFileManager.getInstance(activity).isAllDownloaded());
	}
}
