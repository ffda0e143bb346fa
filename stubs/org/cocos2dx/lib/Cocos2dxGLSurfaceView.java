/*
 * Stand-in for Cocos2d-x's game surface (the engine and its renderer are not rebuilt): a plain
 * surface whose queued events run on one thread of its own, as the engine's GL thread would.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.view.SurfaceView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxGLSurfaceView extends SurfaceView {
    private static Cocos2dxGLSurfaceView sInstance = null;
    private final ExecutorService mGLThread = Executors.newSingleThreadExecutor();

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        sInstance = this;
    }

    public static Cocos2dxGLSurfaceView getInstance() {
        return sInstance;
    }

    public void queueEvent(Runnable r) {
        mGLThread.execute(r);
    }
}
