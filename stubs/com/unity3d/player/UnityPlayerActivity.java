// Stand-in for Unity's player activity: Unity is a whole engine that no registry serves. Here it
// is a plain Activity, so that BTLibActivity builds and runs as the activity Unity launches.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
