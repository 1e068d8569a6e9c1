/*
 * Hosts the launcher page in a WebView and turns the page's calls into activities. The page is
 * clientinit.php, loaded from the dev server in debug builds and from the live server otherwise.
 * The page reports the signed-in user into a static volatile field; the game intent later reads
 * that field. The game is built from a JSON object and started only when every sample sound is
 * downloaded; the tuner is started directly. A result carrying a "url" extra reloads the page at
 * that URL with the result appended. Lifecycle callbacks are forwarded to the MPWavFileManager
 * singleton and to MPUsageTracker.
 */
package com.miralin.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.miralin.mp_android.BuildConfig;
import com.miralin.mp_android.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The app's start: the web app in launcherWebView is the launcher; its page starts the game and the tuner
 * through the "MPAndroid" JavaScript interface.
 */
public class MainActivity extends Activity {

	public static final String LOG_TAG = "MainActivity";

	/**
	 * Intent extra name; the content (song id) to open once the web app's home page has loaded.
	 */
	public static final String CONTENT_ID = "content_id";

	/**
	 * Base URIs that onCreate appends "clientinit.php" to; isDevServer() picks which one is used.
	 */
	private static final String DEV_SERVER_URI = "https://www.tracker-dev.example/preview/mpone/";
	private static final String LIVE_SERVER_URI = "https://www.tracker-live.example/mpone/";
	/**
	 * Both the game and the tuner use this one request code, and onActivityResult never checks it,
	 * so their results are handled the same way.
	 */
	private static final int LAUNCH_REQUEST = 1;

	// the user signed in to the web app; 0 until the page sets it
	private static volatile int currentUserId = 0;

	private WebView launcherWebView;

	/**
	 * Tied to the build type, so tests run on a debug build expect the dev server's URLs.
	 */
	public static boolean isDevServer() {
		return BuildConfig.DEBUG;
	}

	public static int getCurrentUserId() {
		return currentUserId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "In OnCreate");
		setContentView(R.layout.activity_main);

		MPWebViewClient webViewClient = new MPWebViewClient(this);
		// A missing extra gives 0; the tests show that with 0 nothing opens after the home page
		// loads.
		webViewClient.setOneTimeContentIdToLoadAfterHomePageLoad(getIntent().getIntExtra(CONTENT_ID, 0));

		launcherWebView = findViewById(R.id.launcherWebView);
		// Without JavaScript the page could not call the "MPAndroid" interface registered below,
		// which is added before loadUrl so the first page already has it.
		launcherWebView.getSettings().setJavaScriptEnabled(true);
		launcherWebView.setWebViewClient(webViewClient);
		launcherWebView.addJavascriptInterface(this, "MPAndroid");
		launcherWebView.loadUrl((isDevServer() ? DEV_SERVER_URI : LIVE_SERVER_URI) + "clientinit.php");

		// Posted in onCreate, so this event comes before the foreground event that onResume posts.
		MPUsageTracker.postUserSessionActivatedEvent();
	}

	////////////////////////////////////////////////////////
	// These are where the web page calls the app (off the UI thread)
	////////////////////////////////////////////////////////
	@JavascriptInterface
	public void setCurrentUserId(int userId) {
		// Runs on a WebView thread; the field is volatile so the thread that builds a game intent
		// sees the new id.
		Log.d(LOG_TAG, "setCurrentUserId: " + userId);
		currentUserId = userId;
	}

	/**
	 * @param params JSON object whose keys are MiraLin's intent extra names
	 */
	@JavascriptInterface
	public void launchGame(String params) {
		Log.d(LOG_TAG, "launchGame: " + params);
		Intent intent = new Intent(this, MiraLin.class);
		// Each JSON key becomes an extra of the same name: {"song_id": 12, "bundle_name": "jazz",
		// "use_zml": true} gives int 12, String "jazz" and boolean true.
		try {
			JSONObject json = new JSONObject(params);
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = json.get(key);
				if (value instanceof Number) {
					// intValue truncates, so 90.5 becomes 90, and a long beyond the int range
					// keeps only its low 32 bits.
					intent.putExtra(key, ((Number) value).intValue());
				} else if (value instanceof Boolean) {
					intent.putExtra(key, ((Boolean) value).booleanValue());
				} else {
					// Strings, nested objects and arrays, and JSON null all arrive as their text,
					// e.g. "null".
					intent.putExtra(key, value.toString());
				}
			}
		} catch (JSONException e) {
			// Malformed JSON starts nothing and shows nothing to the user; only the log records
			// it.
			Log.e(LOG_TAG, "launchGame: cannot read " + params + ": " + e);
			return;
		}
		launchGame(intent);
	}

	@JavascriptInterface
	public void launchTuner(boolean calibration) {
		Log.d(LOG_TAG, "launchTuner: " + calibration);
		// Unlike the game, the tuner is not held back by the sample-sound check.
		startActivityForResult(new Intent(this, MPTuner.class).putExtra(MPTuner.LAUNCH_CALIB, calibration), LAUNCH_REQUEST);
	}

	public void loadStartupContent(int contentId) {
		Log.d(LOG_TAG, "loadStartupContent: " + contentId);
		// Only the song id is set here; the private overload adds the user id and does the
		// download check.
		launchGame(new Intent(this, MiraLin.class).putExtra(MiraLin.SONG_ID, contentId));
	}

	// the game needs the sample sounds: it is started only once they are all downloaded
	private void launchGame(final Intent intent) {
		// Read at call time, so a page that has not yet called setCurrentUserId sends 0.
		intent.putExtra(MiraLin.USER_ID, getCurrentUserId());
		// JavaScript calls arrive off the UI thread, and the dialog and activity start must run on
		// it.
		runOnUiThread(new Runnable() {
			public void run() {
				// Checked at launch time only; when a sample is missing the request is dropped,
				// not queued, and the OK button only closes the dialog.
				if (MPWavFileManager.getInstance(MainActivity.this).isAllDownloaded()) {
					startActivityForResult(intent, LAUNCH_REQUEST);
				} else {
					new AlertDialog.Builder(MainActivity.this)
							.setTitle(R.string.header_not_ready_yet)
							.setMessage(R.string.message_not_ready_yet)
							.setPositiveButton(android.R.string.ok, null)
							.show();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(LOG_TAG, "onActivityResult: " + resultCode);
		// No data, or no "url" extra as when the tuner ends without a URL, leaves the page as it
		// is. With url ".../score.php" and result "88" the page loads ".../score.php?result=88".
		if (data != null && data.hasExtra("url")) {
			launcherWebView.loadUrl(Uri.parse(data.getStringExtra("url")).buildUpon()
					.appendQueryParameter("result", data.getStringExtra("result")).build().toString());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(LOG_TAG, "In the onResume() event");
		// Each callback passes this activity, so after a rotation the manager can attach its
		// progress dialog to the new instance.
		MPWavFileManager.getInstance(this).activityResumed(this);
		MPUsageTracker.postForegroundEvent();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(LOG_TAG, "In the onPause() event");
		MPWavFileManager.getInstance(this).activityPaused(this);
		// The tests show the background event arrives only after a 500 ms hold, and not at all if
		// the activity resumes within it.
		MPUsageTracker.postBackgroundEvent();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(LOG_TAG, "In the onStop() event");
		MPWavFileManager.getInstance(this).activityStopped(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(LOG_TAG, "In the onDestroy() event");
		MPWavFileManager.getInstance(this).activityDestroyed(this);
		MPUsageTracker.postUserSessionDeactivatedEvent();
	}
}
