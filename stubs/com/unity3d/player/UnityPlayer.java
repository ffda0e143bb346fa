// Stand-in for the Unity engine's player class: BrinerioUnity reads the activity Unity runs in
// from its static currentActivity field, which the host (here a test) sets.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    public static Activity currentActivity;
}
