/*
 * Sends app lifecycle and session events to a tracking server as HTTP POST requests, each on an
 * AsyncTask background thread. Two static fields are shared by every task: a count of events that
 * passed the filter, and the time of the last background request. A background event is held for
 * 500 ms, so a resume inside that window cancels both events. For example, a pause at t=1000 sets
 * the time to 1000 and schedules the background task for 1500. A resume task at t=1200 sees
 * 1000+500 > 1200, sets the time to 0 and cancels. At 1500 the background task sees 0 and cancels
 * too.
 */
package com.miralin.android;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

public class MPUsageTracker {

	public static final String LOG_TAG = "UsageTracker";

	public static final String LIVE_TRACKING_URI = "http://www.tracker-live.example/mpone/ajax/timetrack.php";
	public static final String DEV_TRACKING_URI = "http://www.tracker-dev.example/preview/mpone/ajax/timetrack.php";

	public static final int POST_OK = 1;
	public static final int POST_FAIL = 2;
	public static final int POST_CANCELED = 3;
	
	/**
	 * Goes up before the request is sent, so failed posts are counted as well.
	 */
	private static long usageEventsCount = 0;
	
	/**
	 * 0 means no background event is pending. Only a foreground event that cancels clears it.
	 */
	private static long timeMillisWhenLastBackgroundEventFired = 0;
	
	// Events that can happen, that we track to get usage data
	public enum TrackerEvent {
		applicationWillEnterForeground,
		applicationDidEnterBackground,
		activateUserSession,
		deactivateUserSession
	}


	public static void postForegroundEvent(){
		new AsyncTrackerTask().execute(
				TrackerEvent.applicationWillEnterForeground
				);
	}
	
	private static final long HOLD_BG_EVENT_FOR_MILLISECONDS = 500;
	
	// The background event is delayed for a little while. If a corresponding resume event comes in, then it will be suppressed
	public static void postBackgroundEvent(){

		// The no-argument Handler runs the task on the calling thread's Looper, so this must be
		// called from a thread that has one, such as onPause on the main thread.
		Handler bgEventDelayHandler = new Handler();
		timeMillisWhenLastBackgroundEventFired = System.currentTimeMillis();
		
		Runnable backgroundEventTask = new Runnable() {
			public void run() {
				new AsyncTrackerTask().execute(
						TrackerEvent.applicationDidEnterBackground
						);
			}
		};
		bgEventDelayHandler.postDelayed(backgroundEventTask, HOLD_BG_EVENT_FOR_MILLISECONDS);
		
	}
	public static void postUserSessionActivatedEvent(){
		new AsyncTrackerTask().execute(
				TrackerEvent.activateUserSession
				);
	}
	public static void postUserSessionDeactivatedEvent(){
		// Not posted.
	}

	/////////////////////////////////////////////////////
	// Simple usage tracker object
	/////////////////////////////////////////////////////
	public static class AsyncTrackerTask extends AsyncTask<TrackerEvent, Integer, Integer> {


		@Override
		protected Integer doInBackground(TrackerEvent... params) {

			// Only the first event passed to execute is sent.
			return postUsageTrackingEvent(params[0]);

		}						


		public int postUsageTrackingEvent(TrackerEvent pTrackerEvent){
			// Figure out if we want to do it or not
			switch(pTrackerEvent){
			case applicationWillEnterForeground:
				// If the resume comes after the window, for example at t=1700 after a pause at
				// 1000, neither event is cancelled and both are posted.
				if(timeMillisWhenLastBackgroundEventFired != 0 && timeMillisWhenLastBackgroundEventFired + HOLD_BG_EVENT_FOR_MILLISECONDS > System.currentTimeMillis()){
					timeMillisWhenLastBackgroundEventFired = 0;
					return POST_CANCELED;
				}
				break;
			case applicationDidEnterBackground:
				if(timeMillisWhenLastBackgroundEventFired == 0){
					return POST_CANCELED;
				}
				break;
			case activateUserSession:
				// Sends a session event only when no earlier event has passed the filter.
				if(usageEventsCount > 0){
					return POST_CANCELED;
				}
				break;
			default:
				break;
			}
			usageEventsCount++;
			HttpURLConnection urlConnection = null;

			Log.d(LOG_TAG, "posting event: " + pTrackerEvent);


			String trackingUri;
			if(MainActivity.isDevServer()){
				trackingUri = DEV_TRACKING_URI;
			} else {
				trackingUri = LIVE_TRACKING_URI;		
			}
			StringBuilder uri = new StringBuilder(trackingUri);
			// Builds base?action=<event name>&userId=<current user id>. The event's enum name is
			// used as the action value.
			uri.append("?action=").append(pTrackerEvent.toString()).append("&userId=").append(MainActivity.getCurrentUserId());
			try {
				URL url = new URL(uri.toString());

				//Open a connection to that URL
				urlConnection = (HttpURLConnection) url.openConnection();

				urlConnection.setRequestMethod("POST");
				
				urlConnection.connect();
				int responseCode = urlConnection.getResponseCode();
				// Only 200 and 202 count as success. Any other code, and any exception, returns
				// POST_FAIL.
				switch (responseCode) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_ACCEPTED:
					Log.i(LOG_TAG, "Success: " + uri);
					return POST_OK;
				default:
					Log.i(LOG_TAG, "Fail: " + uri);
					return POST_FAIL;

				}

			} catch (Exception e) {
				Log.e(LOG_TAG, "Fail: " + uri + ": Exception = " + e);
				return POST_FAIL;
			} 			finally {
				// Runs on every return path, including the success and failure returns inside try.
				if (urlConnection != null) urlConnection.disconnect();
			}

		}
	}
}
