/*
 * Hosts the native game in a Cocos2d-x activity. The static block loads the game library when the
 * class loads, and onCreate reads launch options from the starting Intent and hands them, with the
 * cache directory, to the native invokeGame. endGameWithNoUrl and endGameWithUrl return RESULT_OK
 * to the caller and close the activity, the second carrying url and result extras. Resume and
 * pause post foreground and background events to MPUsageTracker, while the other lifecycle
 * callbacks only log.
 */
package com.miralin.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class MiraLin extends Cocos2dxActivity{

    private final static String LOG_TAG = "GLActivity";

    // Intent extra keys accepted when launching MiraLin.
    public final static String USER_ID = "user_id";
    public final static String MODE = "mode";
    public final static String SONG_ID = "song_id";
    public final static String PART_ID = "part_id";
    public final static String STAFF_ID = "staff_id";
    public final static String VOICE_ID = "voice_id";
    public final static String USE_ZML = "use_zml";
    public final static String BUNDLE_NAME = "bundle_name";
    public final static String ONLINE_FILE_ADDRESS = "online_file_address";
    public final static String MAIN_INSTRUMENT_OVERRIDE_CODE = "main_instrument_override_code";
    /**
     * Keys from here down are read as ints in onCreate, defaulting to -1.
     */
    public final static String FORCE_MODE_ASSESSMENT = "forceModeAssessment";
    public final static String FORCE_MEASURE_NUMBER_START = "forceMeasureNumberStart";
    public final static String FORCE_MEASURE_NUMBER_END = "forceMeasureNumberEnd";
    public final static String FORCE_TEMPO = "forceTempo";
    public final static String FORCE_MUTE_REFERENCE = "forceMuteReference";
    public final static String FORCE_QUIZ_MODE = "forceQuizMode";
    public final static String ASSIGNMENT_ID = "assignmentID";
    public final static String FORCE_LIMIT_OF_ATTEMPTS = "forceLimitOfAttempts";
    public final static String FORCE_MUTE_ACCOMPANIMENT = "forceMuteAccompaniment";
    public final static String FORCE_HIDE_CURSOR = "forceHideCursor";
    public final static String FORCE_HIDE_FRAME_INDICATOR = "forceHideFrameIndicator";
    public final static String FORCE_MUTE_METRONOME = "forceMuteMetronome";
    public final static String FORCE_AUDIO_RECORDING = "forceAudioRecording";
    public final static String FORCE_CAMERA_SNAP_SHOTS = "forceCameraSnapShots";
    public final static String FORCE_VIDEO_RECORDING = "forceVideoRecording";
    public final static String COUNTDOWN_TIME_LIMIT = "countdownTimeLimit";

    public static final String ALLOW_OCTAVE = "allowOctave";

    static {

        Log.d("MP_ACTIVITY","Right before loading the game library");
        // Runs once when the class is first loaded, so the library is bound before onCreate calls
        // invokeGame. If the library cannot be found, loading throws UnsatisfiedLinkError and the
        // activity cannot start.
        System.loadLibrary("game");
        Log.d("MP_ACTIVITY","Right after loading the game library");

    }

    /**
     * Ends with RESULT_OK and an Intent holding no extras.
     */
    public void endGameWithNoUrl() {
        Intent intentMessage = new Intent();
        setResult(Activity.RESULT_OK, intentMessage);
        finish();
    }
    /**
     * Passes url and result back under the extra keys "url" and "result"; either may be null.
     */
    public void endGameWithUrl(String url,String result) {

        Intent intentMessage = new Intent();
        intentMessage.putExtra("url", url);
        intentMessage.putExtra("result",result);
        setResult(Activity.RESULT_OK, intentMessage);
        finish();
    }

    /**
     * Implemented in the native game library. The parameter order and types must match that side's
     * signature and the call in onCreate exactly, and flags such as useZml go over as ints.
     */
    public native void invokeGame(int userId,
            int songId,
            String bundleName,
            String onlineFileAddress,
            int mode,
            int mainInstrumentOverrideCode,
            int partId,
            int staffId,
            int voiceId,
            String fileLocalPathToSaveTo,
            int useZml,
            int forceModeAssessment,
            int forceMeasureNumberStart,
            int forceMeasureNumberEnd,
            int forceTempo,
            int forceMuteReference,
            int forceMuteAccompaniment,
            int forceHideCursor,
            int forceHideFrameIndicator,
            int forceMuteMetronome,
            int forceLimitOfAttempts,
            int forceAudioRecording,
            int forceCameraSnapShots,
            int forceVideoRecording,
            int forceQuizMode,
            int assignmentID,
                        int allowOctave,
            int countdownTimeLimit );


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("MiraLin","In OnCreate");
        // Sets up the Cocos2d-x helper with this activity before the game is invoked.
        Cocos2dxHelper.init(this, this);
        
        Intent intent = getIntent();

        // Numeric ids and mode default to 0 when the extra is absent.
        int userId = intent.getIntExtra(USER_ID, 0);
        int songId = intent.getIntExtra(SONG_ID,0);
        // These stay null when the extra is absent, and null is passed on to the native call.
        String bundleName = intent.getStringExtra(BUNDLE_NAME);
        String onlineFileAddress = intent.getStringExtra(ONLINE_FILE_ADDRESS);
        int mode = intent.getIntExtra(MODE, 0);
        int mainInstrumentOverrideCode = intent.getIntExtra(MAIN_INSTRUMENT_OVERRIDE_CODE, 0);
        int partId = intent.getIntExtra(PART_ID, 0);
        int staffId = intent.getIntExtra(STAFF_ID,0);
        int voiceId = intent.getIntExtra(VOICE_ID,0);
        // Read as a boolean here, then turned into 1 or 0 for the native call.
        boolean useZml = intent.getBooleanExtra(USE_ZML,false);

        // The app cache directory is passed as fileLocalPathToSaveTo.
        String tmpDir = this.getCacheDir().getAbsolutePath();

        // Force options default to -1, so an absent extra reaches native code as -1 instead of 0.
        // Example: with no forceTempo extra, forceTempo is -1.
        int forceModeAssessment = intent.getIntExtra(FORCE_MODE_ASSESSMENT,-1);
        int forceMeasureNumberStart = intent.getIntExtra(FORCE_MEASURE_NUMBER_START,-1);
        int forceMeasureNumberEnd = intent.getIntExtra(FORCE_MEASURE_NUMBER_END,-1);
        int forceTempo = intent.getIntExtra(FORCE_TEMPO,-1);
        int forceMuteReference = intent.getIntExtra(FORCE_MUTE_REFERENCE,-1);
        int forceMuteAccompaniment = intent.getIntExtra(FORCE_MUTE_ACCOMPANIMENT,-1);
        int forceHideCursor = intent.getIntExtra(FORCE_HIDE_CURSOR,-1);
        int forceHideFrameIndicator = intent.getIntExtra(FORCE_HIDE_FRAME_INDICATOR,-1);
        int forceMuteMetronome = intent.getIntExtra(FORCE_MUTE_METRONOME,-1);
        int forceLimitOfAttempts = intent.getIntExtra(FORCE_LIMIT_OF_ATTEMPTS,-1);
        int forceAudioRecording = intent.getIntExtra(FORCE_AUDIO_RECORDING,-1);
        int forceCameraSnapShots = intent.getIntExtra(FORCE_CAMERA_SNAP_SHOTS,-1);
        int forceVideoRecording = intent.getIntExtra(FORCE_VIDEO_RECORDING,-1);
        int forceQuizMode = intent.getIntExtra(FORCE_QUIZ_MODE,-1);
        int assignmentID = intent.getIntExtra(ASSIGNMENT_ID,-1);

        // allowOctave and countdownTimeLimit also default to -1 when absent.
        int allowOctave = intent.getIntExtra(ALLOW_OCTAVE, -1);
        int countdownTimeLimit = intent.getIntExtra(COUNTDOWN_TIME_LIMIT,-1);

        // Keeps the display from sleeping while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Arguments follow the native declaration's order; swapping two ints would still compile
        // but deliver the wrong values.
        invokeGame(userId,
                songId,
                bundleName,
                onlineFileAddress,
                mode,
                mainInstrumentOverrideCode,
                partId,
                staffId,
                voiceId,
                tmpDir,
                useZml?1:0,
                forceModeAssessment,
                forceMeasureNumberStart,
                forceMeasureNumberEnd,
                forceTempo,
                forceMuteReference,
                forceMuteAccompaniment,
                forceHideCursor,
                forceHideFrameIndicator,
                forceMuteMetronome,
                forceLimitOfAttempts,
                forceAudioRecording,
                forceCameraSnapShots,
                forceVideoRecording,
                forceQuizMode,
                assignmentID,
                allowOctave,
                countdownTimeLimit
        );

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("LOG_TAG", "In the onStart() event");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.d("LOG_TAG", "In the onRestart() event");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("LOG_TAG", "In the onResume() event");
        // Posted on every resume, pairing with the background event posted in onPause.
        MPUsageTracker.postForegroundEvent();
    }

    @Override
    public void onPause() { 
        super.onPause();
        Log.d("LOG_TAG", "In the onPause() event");
        // Posted after super.onPause on every pause, which also comes before the activity stops or
        // is destroyed.
        MPUsageTracker.postBackgroundEvent();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("LOG_TAG", "In the onStop() event");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("LOG_TAG", "In the onDestroy() event");
    }

}
