/*
 * Stand-in for Cocos2d-x's Cocos2dxHelper (the engine and its sound player are not rebuilt): it
 * hands out the app's assets and keeps the effects volume and the effects it was asked to preload
 * and play, so that what the game asked for can be seen.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.res.AssetManager;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxHelper {
    private static AssetManager sAssetManager = null;
    private static float sEffectsVolume = 1.0f;
    public static final List<String> sPreloadedEffects = new ArrayList<String>();
    public static final List<String> sPlayedEffects = new ArrayList<String>();

    public static void init(Activity activity) {
        sAssetManager = activity.getAssets();
    }

    public static AssetManager getAssetManager() {
        return sAssetManager;
    }

    public static void preloadEffect(String path) {
        sPreloadedEffects.add(path);
    }

    public static void setEffectsVolume(float volume) {
        sEffectsVolume = volume;
    }

    public static float getEffectsVolume() {
        return sEffectsVolume;
    }

    /** Returns the id of the played effect; a looped effect is kept as "path (loop)". */
    public static int playEffect(String path, boolean isLoop) {
        sPlayedEffects.add(isLoop ? path + " (loop)" : path);
        return sPlayedEffects.size();
    }
}
