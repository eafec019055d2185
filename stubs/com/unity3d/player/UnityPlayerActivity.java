package com.unity3d.player;

import android.app.Activity;

/** Stand-in for the Unity player activity that hosts the game; here a plain Activity. */
public class UnityPlayerActivity extends Activity {
}
