/*
 * Stand-in for Cocos2d-x's Cocos2dxActivity (the game engine is not part of this source and is
 * not rebuilt): it creates the activity, readies Cocos2dxHelper and shows a plain game surface.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Context sContext = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        Cocos2dxHelper.init(this);
        setContentView(new Cocos2dxGLSurfaceView(this));
    }

    /** Creates the activity without the engine: no helper, no game surface. */
    protected void onCreateWithoutInitNative(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }
}
