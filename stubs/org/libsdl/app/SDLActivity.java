/*
 * Stand-in for SDL2's org.libsdl.app.SDLActivity (the real one ships with SDL's Android project).
 * It keeps only what GameActivity uses: it loads getLibraries() in order, puts the surface from
 * createSDLSurface into mLayout, and once the surface has a size it hands getArguments() to the
 * main library's SDL_main through the SDL2 stand-in in stubs/native, as SDL does.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.RelativeLayout;

import java.io.File;

public class SDLActivity extends Activity {
    protected static SDLActivity mSingleton;
    protected static RelativeLayout mLayout;
    protected static SDLSurface mSurface;
    private boolean mainStarted;

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    protected String[] getArguments() {
        return new String[0];
    }

    /** The main library's file in the native library folder, here java.library.path. */
    protected String getMainSharedObject() {
        String[] libraries = getLibraries();
        String name = System.mapLibraryName(libraries[libraries.length - 1]);
        for (String folder : System.getProperty("java.library.path").split(File.pathSeparator)) {
            if (new File(folder, name).isFile()) return new File(folder, name).getAbsolutePath();
        }
        return name;
    }

    protected String getMainFunction() {
        return "SDL_main";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) System.loadLibrary(library);
        mSingleton = this;
        mSurface = createSDLSurface(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
    }

    /** Called by SDLSurface once the surface has a size: starts the game the first time. */
    static void surfaceReady(int width, int height) {
        onNativeResize(width, height);
        if (mSingleton == null || mSingleton.mainStarted) return;
        mSingleton.mainStarted = true;
        nativeRunMain(mSingleton.getMainSharedObject(), mSingleton.getMainFunction(),
                mSingleton.getArguments());
    }

    static native int nativeRunMain(String library, String function, Object arguments);
    static native void onNativeResize(int width, int height);
    static native void onNativeSurfaceDestroyed();
}
