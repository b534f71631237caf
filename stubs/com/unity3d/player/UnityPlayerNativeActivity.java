// Stand-in for Unity's native player activity, which the Unity engine brings when it builds the game.
// Like Unity's, it makes itself UnityPlayer.currentActivity when it is created; it runs no engine.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

//------------------------------------------------------------------------------
public class UnityPlayerNativeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
//------------------------------------------------------------------------------
