// Stand-in for the cocos2d-x engine's Java to Lua bridge, which is not rebuilt here: the real one calls a global function
// of the Lua game. This one logs each call and keeps each (name, value) in order in calls, where a run can read them.
package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxLuaJavaBridge {
	public static final List<String[]> calls = new ArrayList<>();

	public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
		Log.d("Cocos2dxLuaJavaBridge", luaFunctionName + "(" + value + ")");
		calls.add(new String[] {luaFunctionName, value});
		return 0;
	}
}
