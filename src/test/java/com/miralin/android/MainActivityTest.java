/*
 * Drives MainActivity the way the launcher page does, by calling its JavaScript interface methods
 * directly and firing its WebViewClient's onPageFinished by hand. The game and tuner are built
 * from the intents the activity started. Their first "GameEngineStub" log line shows what they
 * were invoked with. Their results are fed back through receiveResult, and the URL the WebView
 * last loaded shows how each result was taken.
 */
package com.miralin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.miralin.mp_android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

public class MainActivityTest extends MPAppTestBase {

	/**
	 * Must match MainActivity's dev base URI, which a debug test build selects.
	 */
	private static final String DEV_HOME = "https://www.tracker-dev.example/preview/mpone/";

	private MainActivity start(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private WebView webView(MainActivity activity) {
		return activity.findViewById(R.id.launcherWebView);
	}

	private void pageFinished(MainActivity activity, String page) {
		// No page is loaded; calling onPageFinished with the full URL is all the client sees of a
		// load.
		shadowOf(webView(activity)).getWebViewClient().onPageFinished(webView(activity), DEV_HOME + page);
	}

	@Test
	public void startLoadsTheDevServersClientInit() {
		MainActivity activity = start(null);
		assertTrue(shadowOf(webView(activity)).getWebViewClient() instanceof MPWebViewClient);
		assertTrue(webView(activity).getSettings().getJavaScriptEnabled());
		assertSame(activity, shadowOf(webView(activity)).getJavascriptInterface("MPAndroid"));
		assertEquals(DEV_HOME + "clientinit.php", shadowOf(webView(activity)).getLastLoadedUrl());
	}

	@Test
	public void pageLaunchesTheGameAndTakesItsResult() {
		MainActivity activity = start(null);
		// The user id must be set before launchGame, which reads it when the intent is built; the
		// log then shows userId=7.
		activity.setCurrentUserId(7);
		activity.launchGame("{\"song_id\": 12, \"bundle_name\": \"jazz\", \"use_zml\": true, \"forceTempo\": 90}");

		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		MiraLin game = Robolectric.buildActivity(MiraLin.class, started).setup().get();
		String log = ShadowLog.getLogsForTag("GameEngineStub").get(0).msg;
		// Keys missing from the JSON show their defaults here (onlineFileAddress=null, mode=0),
		// and the boolean use_zml arrives as useZml=1.
		assertTrue(log, log.startsWith("invokeGame userId=7 songId=12 bundleName=jazz onlineFileAddress=null mode=0"));
		assertTrue(log, log.contains(" fileLocalPathToSaveTo=" + game.getCacheDir().getAbsolutePath() + " useZml=1 "));
		// forceTempo 90 passes through as given, and the absent forceMuteReference shows as -1.
		assertTrue(log, log.contains(" forceTempo=90 forceMuteReference=-1 "));

		game.endGameWithUrl("http://www.tracker-dev.example/preview/mpone/score.php", "88");
		shadowOf(activity).receiveResult(started, shadowOf(game).getResultCode(), shadowOf(game).getResultIntent());
		// The game's URL comes back with its result appended, the result "88" as the query
		// parameter result=88.
		assertEquals("http://www.tracker-dev.example/preview/mpone/score.php?result=88", shadowOf(webView(activity)).getLastLoadedUrl());
	}

	@Test
	public void gameWaitsForTheSampleSounds() {
		// startRun made all seven samples full size, so deleting one is enough to make
		// isAllDownloaded false.
		new File(samples, "perc.wav").delete();
		MainActivity activity = start(null);
		activity.launchGame("{}");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.header_not_ready_yet), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.message_not_ready_yet), shadowOf(dialog).getMessage().toString());
		// The dialog is shown instead of a launch, so no activity was started for a result.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void pageLaunchesTheTunerWithAndWithoutCalibration() {
		MainActivity activity = start(null);
		for (boolean calibration : new boolean[] {true, false}) {
			activity.launchTuner(calibration);
			Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
			MPTuner tuner = Robolectric.buildActivity(MPTuner.class, started).setup().get();
			assertEquals("invokeTuner state=" + (calibration ? 1 : 0), ShadowLog.getLogsForTag("GameEngineStub").get(0).msg);
			// Cleared so that on the second pass get(0) is the new tuner's log and not the first
			// one's.
			ShadowLog.clear();

			tuner.endTunerWithNoUrl();
			shadowOf(activity).receiveResult(started, shadowOf(tuner).getResultCode(), shadowOf(tuner).getResultIntent());
			// The tuner's result has no "url" extra, so the page stays at clientinit.php.
			assertEquals(DEV_HOME + "clientinit.php", shadowOf(webView(activity)).getLastLoadedUrl());
		}
	}

	@Test
	public void startupContentOpensOnceTheHomePageHasLoaded() {
		MainActivity activity = start(new Intent().putExtra(MainActivity.CONTENT_ID, 42));
		pageFinished(activity, "clientinit.php");
		pageFinished(activity, "home.php");
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MiraLin.class.getName(), started.getComponent().getClassName());
		assertEquals(42, started.getIntExtra(MiraLin.SONG_ID, 0));
		// A second home page load opens nothing: the content id is used once.
		pageFinished(activity, "home.php");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void startupContentWaitsForAHomePageLoadPerClientInitLoad() {
		MainActivity activity = start(new Intent().putExtra(MainActivity.CONTENT_ID, 42));
		pageFinished(activity, "clientinit.php");
		// Two clientinit loads then need two home loads. The first home load after them opens
		// nothing, and the second opens song 42.
		pageFinished(activity, "clientinit.php");
		pageFinished(activity, "home.php");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		pageFinished(activity, "home.php");
		assertEquals(42, shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra(MiraLin.SONG_ID, 0));
	}

	@Test
	public void noStartupContentOpensNothing() {
		// A null intent carries no CONTENT_ID, so the id is 0 and neither page load opens the
		// game.
		MainActivity activity = start(null);
		pageFinished(activity, "clientinit.php");
		pageFinished(activity, "home.php");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
