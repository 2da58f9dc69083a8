// Stand-in for the cocos2d-x engine's activity, which is not rebuilt here: the real one runs the GL view and the Lua game.
// This one is a plain Activity, so that the game's launcher can start.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
