/*
 * Stand-in for the game's libnfsu2_recomp.so (the recompiled game engine, not rebuilt
 * here). It implements the native methods of GameActivity, RaceControlsView and SafAccess, keeps
 * the state they write and read, and calls back into Java as the game does: game files through
 * SafAccess (which hands on to BundledGame), rumble and port credits through the running
 * SDLActivity. stubs/host/NativeGame lets the start example and tests act as the game.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static int argumentCount;
static char **argumentValues;
static int visible, buttons, holdEnabled, editorRequest, editing, pressed, hold;
static int hasSurface, surfaceWidth, surfaceHeight;
static jclass files;

/* The game's entry point, called by SDL with "app_process" and the activity's arguments. */
int SDL_main(int argc, char **argv) {
    for (int i = 0; i < argumentCount; i++) free(argumentValues[i]);
    free(argumentValues);
    argumentCount = argc > 0 ? argc - 1 : 0;
    argumentValues = calloc(argumentCount + 1, sizeof(char *));
    for (int i = 0; i < argumentCount; i++) argumentValues[i] = strdup(argv[i + 1]);
    return 0;
}

#define RACE(name) Java_org_lanmelia_android_RaceControlsView_##name
#define GAME(name) Java_host_NativeGame_##name

JNIEXPORT jboolean JNICALL RACE(nativeVisible)(JNIEnv *env, jclass cls) { return visible; }
JNIEXPORT void JNICALL RACE(nativeSetButtons)(JNIEnv *env, jclass cls, jint mask) { pressed = mask; }
JNIEXPORT void JNICALL RACE(nativeSetHold)(JNIEnv *env, jclass cls, jboolean on) { hold = on; }
JNIEXPORT jboolean JNICALL RACE(nativeHoldEnabled)(JNIEnv *env, jclass cls) { return holdEnabled; }
JNIEXPORT jboolean JNICALL RACE(nativeInputTraceEnabled)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT void JNICALL RACE(nativeTraceInput)(JNIEnv *env, jclass cls, jstring message) {}
JNIEXPORT void JNICALL RACE(nativeCancel)(JNIEnv *env, jclass cls) { pressed = 0; hold = 0; }
JNIEXPORT jint JNICALL RACE(nativeButtonMask)(JNIEnv *env, jclass cls) { return buttons; }
JNIEXPORT void JNICALL RACE(nativeSetEditing)(JNIEnv *env, jclass cls, jboolean on) { editing = on; }

JNIEXPORT jboolean JNICALL RACE(nativeTakeEditorRequest)(JNIEnv *env, jclass cls) {
    int request = editorRequest;
    editorRequest = 0;
    return request;
}

JNIEXPORT void JNICALL Java_org_lanmelia_android_GameActivity_nativeSurfaceChanged(JNIEnv *env,
        jclass cls, jobject surface, jint width, jint height) {
    hasSurface = surface != NULL;
    surfaceWidth = width;
    surfaceHeight = height;
}

JNIEXPORT void JNICALL Java_org_lanmelia_android_SafAccess_bindNative(JNIEnv *env, jclass cls) {
    if (files == NULL) files = (*env)->NewGlobalRef(env, cls);
}

JNIEXPORT jobjectArray JNICALL GAME(arguments)(JNIEnv *env, jclass cls) {
    jobjectArray result = (*env)->NewObjectArray(env, argumentCount,
            (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < argumentCount; i++) {
        (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, argumentValues[i]));
    }
    return result;
}

JNIEXPORT void JNICALL GAME(setVisible)(JNIEnv *env, jclass cls, jboolean on) { visible = on; }
JNIEXPORT void JNICALL GAME(setButtons)(JNIEnv *env, jclass cls, jint mask) { buttons = mask; }
JNIEXPORT void JNICALL GAME(setHoldEnabled)(JNIEnv *env, jclass cls, jboolean on) { holdEnabled = on; }
JNIEXPORT void JNICALL GAME(requestEditor)(JNIEnv *env, jclass cls) { editorRequest = 1; }
JNIEXPORT jint JNICALL GAME(pressed)(JNIEnv *env, jclass cls) { return pressed; }
JNIEXPORT jboolean JNICALL GAME(hold)(JNIEnv *env, jclass cls) { return hold; }
JNIEXPORT jboolean JNICALL GAME(editing)(JNIEnv *env, jclass cls) { return editing; }

JNIEXPORT jintArray JNICALL GAME(surface)(JNIEnv *env, jclass cls) {
    jint values[3] = { hasSurface, surfaceWidth, surfaceHeight };
    jintArray result = (*env)->NewIntArray(env, 3);
    (*env)->SetIntArrayRegion(env, result, 0, 3, values);
    return result;
}

/* Finds a static method of the bound SafAccess; throws when nothing was bound. */
static jmethodID filesMethod(JNIEnv *env, const char *name, const char *signature) {
    if (files == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "SafAccess not bound");
        return NULL;
    }
    return (*env)->GetStaticMethodID(env, files, name, signature);
}

JNIEXPORT jbyteArray JNICALL GAME(read)(JNIEnv *env, jclass cls, jstring path) {
    jmethodID open = filesMethod(env, "openFd", "(Ljava/lang/String;)I");
    if (open == NULL) return NULL;
    int fd = (*env)->CallStaticIntMethod(env, files, open, path);
    if ((*env)->ExceptionCheck(env)) return NULL;
    size_t size = 0, capacity = 4096;
    char *data = malloc(capacity);
    ssize_t count;
    while ((count = read(fd, data + size, capacity - size)) > 0) {
        size += count;
        if (size == capacity) data = realloc(data, capacity *= 2);
    }
    close(fd);
    jbyteArray result = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, result, 0, size, (jbyte *) data);
    free(data);
    return result;
}

JNIEXPORT jlongArray JNICALL GAME(stat)(JNIEnv *env, jclass cls, jstring path) {
    jmethodID stat = filesMethod(env, "stat", "(Ljava/lang/String;)[J");
    return stat ? (*env)->CallStaticObjectMethod(env, files, stat, path) : NULL;
}

JNIEXPORT jobjectArray JNICALL GAME(list)(JNIEnv *env, jclass cls, jstring path) {
    jmethodID list = filesMethod(env, "list", "(Ljava/lang/String;)[Ljava/lang/String;");
    return list ? (*env)->CallStaticObjectMethod(env, files, list, path) : NULL;
}

/* Calls a method of the running SDLActivity, as the game does through SDL's Java side. */
static void callActivity(JNIEnv *env, const char *name, const char *signature, jint left, jint right) {
    jclass sdl = (*env)->FindClass(env, "org/libsdl/app/SDLActivity");
    jfieldID field = (*env)->GetStaticFieldID(env, sdl, "mSingleton", "Lorg/libsdl/app/SDLActivity;");
    jobject activity = (*env)->GetStaticObjectField(env, sdl, field);
    if (activity == NULL) return;
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, activity), name, signature);
    if (method != NULL) (*env)->CallVoidMethod(env, activity, method, left, right);
}

JNIEXPORT void JNICALL GAME(rumble)(JNIEnv *env, jclass cls, jint left, jint right) {
    callActivity(env, "setGameRumble", "(II)V", left, right);
}

JNIEXPORT void JNICALL GAME(showCredits)(JNIEnv *env, jclass cls) {
    callActivity(env, "showPortCredits", "()V", 0, 0);
}
