/*
 * Stand-in for SDL2's org.libsdl.app.SDLSurface: a SurfaceView that reports its holder's
 * callbacks to SDLActivity, which hands the size to native code and starts the game.
 */
package org.libsdl.app;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView implements SurfaceHolder.Callback {
    public SDLSurface(Context context) {
        super(context);
        getHolder().addCallback(this);
        setFocusable(true);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        SDLActivity.surfaceReady(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        SDLActivity.onNativeSurfaceDestroyed();
    }
}
