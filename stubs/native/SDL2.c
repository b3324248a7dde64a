/*
 * Stand-in for SDL2's libSDL2.so: only what stubs/org/libsdl/app/SDLActivity calls. It opens the
 * main library, finds its SDL_main and calls it with "app_process" and the activity's
 * arguments, as SDL's nativeRunMain does, and keeps the surface size SDL was last told.
 */
#include <dlfcn.h>
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static int surfaceWidth, surfaceHeight;

JNIEXPORT jint JNICALL Java_org_libsdl_app_SDLActivity_nativeRunMain(JNIEnv *env, jclass cls,
        jstring library, jstring function, jobject arguments) {
    const char *path = (*env)->GetStringUTFChars(env, library, NULL);
    const char *name = (*env)->GetStringUTFChars(env, function, NULL);
    void *handle = dlopen(path, RTLD_NOW | RTLD_GLOBAL);
    int (*main)(int, char **) = handle ? (int (*)(int, char **)) dlsym(handle, name) : NULL;
    (*env)->ReleaseStringUTFChars(env, library, path);
    (*env)->ReleaseStringUTFChars(env, function, name);
    if (main == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/UnsatisfiedLinkError"), dlerror());
        return -1;
    }
    jobjectArray array = (jobjectArray) arguments;
    int count = array ? (*env)->GetArrayLength(env, array) : 0;
    char **argv = calloc(count + 2, sizeof(char *));
    argv[0] = strdup("app_process");
    for (int i = 0; i < count; i++) {
        jstring item = (jstring) (*env)->GetObjectArrayElement(env, array, i);
        const char *text = (*env)->GetStringUTFChars(env, item, NULL);
        argv[i + 1] = strdup(text);
        (*env)->ReleaseStringUTFChars(env, item, text);
        (*env)->DeleteLocalRef(env, item);
    }
    int status = main(count + 1, argv);
    for (int i = 0; i <= count; i++) free(argv[i]);
    free(argv);
    return status;
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeResize(JNIEnv *env, jclass cls,
        jint width, jint height) {
    surfaceWidth = width;
    surfaceHeight = height;
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeSurfaceDestroyed(JNIEnv *env, jclass cls) {
    surfaceWidth = surfaceHeight = 0;
}
