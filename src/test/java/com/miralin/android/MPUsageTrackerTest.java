/*
 * Checks the tracking events that MainActivity's lifecycle posts, as MPStubServer records them in
 * arrival order. Each event is expected as the dev tracking URI with the action and the user id as
 * query parameters.
 */
package com.miralin.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

public class MPUsageTrackerTest extends MPAppTestBase {

	private static String event(String action, int userId) {
		return MPUsageTracker.DEV_TRACKING_URI + "?action=" + action + "&userId=" + userId;
	}

	private ActivityController<MainActivity> startAs(int userId) throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		// Set before setup() so that the events posted in onCreate and onResume already carry this
		// id.
		controller.get().setCurrentUserId(userId);
		controller.setup();
		waitForAsyncTasks();
		return controller;
	}

	private List<String> eventsAfter(Duration held) throws Exception {
		// Advances the main looper's clock by the hold, then lets the queued posts finish; the
		// list returned is the live one the server appends to.
		shadowOf(Looper.getMainLooper()).idleFor(held);
		waitForAsyncTasks();
		return server.events;
	}

	@Test
	public void startActivatesTheSessionThenComesToTheForeground() throws Exception {
		startAs(5);
		assertEquals(Arrays.asList(event("activateUserSession", 5), event("applicationWillEnterForeground", 5)), server.events);
	}

	@Test
	public void pauseGoesToTheBackgroundAfterTheHold() throws Exception {
		ActivityController<MainActivity> controller = startAs(5);
		controller.pause();
		// At 499 ms only the two start events exist; one more millisecond, 500 in all, brings the
		// background event as the third.
		assertEquals(2, eventsAfter(Duration.ofMillis(499)).size());
		assertEquals(event("applicationDidEnterBackground", 5), eventsAfter(Duration.ofMillis(1)).get(2));
	}

	@Test
	public void pauseFollowedAtOnceByResumePostsNeither() throws Exception {
		// Resuming at once cancels the pending background event and, after the full hold, adds no
		// second foreground event either.
		startAs(5).pause().resume();
		assertEquals(2, eventsAfter(Duration.ofMillis(500)).size());
	}
}
