/*
 * Stand-in for the Unity engine's player activity, which only a Unity game build provides.
 * It is a plain Activity, so the bridge that extends it runs as an ordinary activity.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * The body is empty here, whereas Unity's activity creates and shows the player view.
 */
public class UnityPlayerActivity extends Activity {
}
