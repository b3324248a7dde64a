/*
 * Stand-in handle on the native game (stubs/native/nfsu2_recomp.c): lets the start example and
 * tests do what the game does through its library, and read what the Java side told it.
 */
package host;

public final class NativeGame {
    private NativeGame() {}

    /** The arguments SDL_main received. */
    public static native String[] arguments();
    public static native void setVisible(boolean visible);
    public static native void setButtons(int mask);
    public static native void setHoldEnabled(boolean enabled);
    public static native void requestEditor();
    /** The pressed-button mask last sent by the race controls. */
    public static native int pressed();
    public static native boolean hold();
    public static native boolean editing();
    /** {1 when a surface is set, width, height}, as nativeSurfaceChanged last gave them. */
    public static native int[] surface();
    /** Reads a whole game file the way the game does: openFd, read, close. */
    public static native byte[] read(String path);
    public static native long[] stat(String path);
    public static native String[] list(String path);
    public static native void rumble(int left, int right);
    public static native void showCredits();
}
