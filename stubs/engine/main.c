/*
 * Stand-in for the game's native engine, the library "main" (libmain.so), which these machines
 * lack. The real engine draws, runs the game and calls the Java side; this one only answers the
 * entry points the Java side calls, so that App can start and run. Each prints one line to stderr.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_g5e_pilotbr3_App_jniInit(JNIEnv *env, jobject app) {
    fprintf(stderr, "engine: jniInit\n");
}

JNIEXPORT void JNICALL Java_com_g5e_pilotbr3_j_NativeCallAppRenderLoad(JNIEnv *env, jclass cls) {
    fprintf(stderr, "engine: render load\n");
}

/* Nothing is bought in the engine's own records. */
JNIEXPORT jboolean JNICALL Java_com_g5e_pilotbr3_j_NativeCallAppGetBuyStatus(JNIEnv *env, jclass cls) {
    fprintf(stderr, "engine: buy status: false\n");
    return JNI_FALSE;
}

/* Back ends the game, as the game does on its title screen. */
JNIEXPORT void JNICALL Java_com_g5e_pilotbr3_j_NativeCallAppOnBackPressedNative(JNIEnv *env, jclass cls) {
    fprintf(stderr, "engine: back pressed, exiting\n");
    jclass app = (*env)->FindClass(env, "com/g5e/pilotbr3/App");
    jmethodID exitMethod = (*env)->GetStaticMethodID(env, app, "exit", "()V");
    (*env)->CallStaticVoidMethod(env, app, exitMethod);
}
