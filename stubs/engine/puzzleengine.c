/* Stand-in for the native puzzle engine (not served here): keeps the freeze-panes flag, the rulers
   state and the save it was handed, reports each change back to GenPuzzleActivity; renders nothing. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static jboolean panesFreeze = JNI_FALSE;
static jint rulersState = 0;
static char *save = NULL;
static jclass activityClass = NULL; /* GenPuzzleActivity, kept from nativeLoadPuzzle (FindClass misses Robolectric's loader) */

static void reportChange(JNIEnv *env, jint changeType) {
    if (activityClass == NULL) return;
    jmethodID method = (*env)->GetStaticMethodID(env, activityClass, "onNativePuzzleChanged", "(I)V");
    if (method != NULL) (*env)->CallStaticVoidMethod(env, activityClass, method, changeType);
}

JNIEXPORT void JNICALL Java_com_valvodex_generic_GenPuzzleActivity_nativeLoadPuzzle(JNIEnv *env, jclass cls, jstring puzzleXML, jstring saveXML, jstring tutorialId) {
    if (activityClass != NULL) (*env)->DeleteGlobalRef(env, activityClass);
    activityClass = (*env)->NewGlobalRef(env, cls);
    panesFreeze = JNI_FALSE;
    rulersState = 0;
    free(save);
    save = NULL;
    if (saveXML != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, saveXML, NULL);
        save = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, saveXML, chars);
    }
}

JNIEXPORT jstring JNICALL Java_com_valvodex_generic_GenPuzzleActivity_nativeGetSave(JNIEnv *env, jclass cls) {
    return save != NULL ? (*env)->NewStringUTF(env, save) : NULL;
}

JNIEXPORT jboolean JNICALL Java_com_valvodex_crossapix_CapPuzzleActivity_nativeGetPanesFreeze(JNIEnv *env, jclass cls) {
    return panesFreeze;
}

JNIEXPORT void JNICALL Java_com_valvodex_crossapix_CapPuzzleActivity_nativeSetPanesFreeze(JNIEnv *env, jclass cls, jboolean val) {
    panesFreeze = val;
    reportChange(env, 1);
}

JNIEXPORT jint JNICALL Java_com_valvodex_crossapix_CapPuzzleActivity_nativeGetRulersState(JNIEnv *env, jclass cls) {
    return rulersState;
}

JNIEXPORT void JNICALL Java_com_valvodex_crossapix_CapPuzzleActivity_nativeSetRulersState(JNIEnv *env, jclass cls, jint val) {
    rulersState = val;
    reportChange(env, 2);
}
