// Stand-in for the cocos2d-x engine's Cocos2dxActivity, which is not rebuilt here:
// a plain Activity, so that MiraLin and MPTuner run; the engine's work is the native stand-in in stubs/game.c.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
