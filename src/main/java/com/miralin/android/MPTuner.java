/*
 * Hosts a Cocos2d-x screen that runs native tuner code and reports when the screen goes to the
 * foreground or background. The static block loads the native "game" library when the class is
 * first initialised, before onCreate can reach the native invokeTuner method. onCreate sets up the
 * Cocos2d-x helper and then starts the tuner in state 1 when the LAUNCH_CALIB extra is true, or
 * state 0 otherwise. onResume and onPause send usage events through MPUsageTracker.
 */
package com.miralin.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class MPTuner extends Cocos2dxActivity {

	// load the native library
	static {
		Log.d("MP_ACTIVITY", "Right before loading the tuner library");
		// Must succeed before invokeTuner is called, or the native call has no implementation to
		// bind to.
		System.loadLibrary("game");
		Log.d("MP_ACTIVITY", "Right after loading the tuner library");
	}

	/**
	 * Intent extra name; when true the tuner is started in calibration mode.
	 */
	public static final String LAUNCH_CALIB = "LAUNCH_CALIB";

	/**
	 * Closes the screen with RESULT_OK and an empty result intent, so the caller gets no data
	 * back.
	 */
	public void endTunerWithNoUrl(){
		Intent intentMessage = new Intent();
		setResult(RESULT_OK, intentMessage);
		finish();	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("MPTuner", "In OnCreate");

		// Runs after super.onCreate and before invokeTuner, so the helper is ready before native
		// code starts.
		Cocos2dxHelper.init(this,this);

		// get the initial parameters for the tuner
		Intent intent = getIntent();

		boolean bLaunchCalib = intent.getBooleanExtra(LAUNCH_CALIB, false);
		String sDirInternalCache = getCacheDir().getAbsolutePath();
		// Lets the screen turn off normally while the tuner runs.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		int nNextState = 0;

		if( bLaunchCalib == true )
			nNextState = 1;

		invokeTuner(nNextState);
		
	}
	
    ////////////////////////////////////////////////////////
	// These are where the game code calls native tuner code
	////////////////////////////////////////////////////////
	public native void invokeTuner(int state);
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d("MPTuner", "In the onStart() event");
	}
	@Override
	public void onRestart() {
		super.onRestart();
		Log.d("MPTuner","In the onRestart() event");
	}
	
	@Override
	public void onResume(){
		super.onResume();
		Log.d("MPTuner", "In the onResume() event");
		// Pairs with the delayed background event in onPause, so a quick pause then resume can
		// cancel both posts.
		MPUsageTracker.postForegroundEvent();
	}
	@Override
	public void onPause() {
		super.onPause();
		Log.d("MPTuner", "In the onPause() event");
		MPUsageTracker.postBackgroundEvent();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.d("MPTuner", "In the onStop() event");
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		Log.d("MPTuner", "In the onDestroy() event");
	}
	
}
