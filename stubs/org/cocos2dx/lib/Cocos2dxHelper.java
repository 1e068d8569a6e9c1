// Stand-in for the cocos2d-x engine's Cocos2dxHelper, which is not rebuilt here:
// init only notes that the engine was set up for the activity.
package org.cocos2dx.lib;

import android.app.Activity;
import android.util.Log;

public class Cocos2dxHelper {

	public static final String LOG_TAG = "Cocos2dxHelper";

	public static void init(Activity activity, Cocos2dxActivity listener) {
		Log.d(LOG_TAG, "init: " + activity.getClass().getSimpleName());
	}
}
