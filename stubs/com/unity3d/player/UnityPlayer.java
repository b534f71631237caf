// Stand-in for Unity's player class, which the Unity engine brings when it builds the game.
// Only the member that the plug-in uses: the activity that runs the game.
package com.unity3d.player;

import android.app.Activity;

//------------------------------------------------------------------------------
public class UnityPlayer {
    public static Activity currentActivity;
}
//------------------------------------------------------------------------------
