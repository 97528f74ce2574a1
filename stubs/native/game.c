/*
 * Stand-in for the native game (libmain.so): the game's side of the JNI calls that
 * TouchControls and PhoneGyro make. It keeps what it is handed. Its touch opacity (percent,
 * shown to start) and its aiming wish (off to start) stand for the game's own settings; the
 * SDLActivity stand-in's static natives set those two and read back what the game received.
 */
#include <jni.h>

static int opacity = 60;
static jboolean wanted = JNI_FALSE;
static jint pad[7];
static double gyro[8];

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeSettings(
    JNIEnv *env, jclass type, jint touch_opacity, jboolean gyro_wanted) {
  opacity = touch_opacity;
  wanted = gyro_wanted;
}

JNIEXPORT jintArray JNICALL Java_org_libsdl_app_SDLActivity_nativePad(JNIEnv *env, jclass type) {
  jintArray result = (*env)->NewIntArray(env, 7);
  (*env)->SetIntArrayRegion(env, result, 0, 7, pad);
  return result;
}

JNIEXPORT jdoubleArray JNICALL Java_org_libsdl_app_SDLActivity_nativeGyro(JNIEnv *env, jclass type) {
  jdoubleArray result = (*env)->NewDoubleArray(env, 8);
  (*env)->SetDoubleArrayRegion(env, result, 0, 8, gyro);
  return result;
}

JNIEXPORT jint JNICALL Java_io_github_calbevik_scda_TouchControls_nativeOpacity(
    JNIEnv *env, jclass type) {
  return opacity;
}

JNIEXPORT void JNICALL Java_io_github_calbevik_scda_TouchControls_nativeSet(
    JNIEnv *env, jclass type, jint buttons, jint lt, jint rt, jint lx, jint ly, jint rx, jint ry) {
  jint state[7] = {buttons, lt, rt, lx, ly, rx, ry};
  for (int i = 0; i < 7; i++) pad[i] = state[i];
}

JNIEXPORT jboolean JNICALL Java_io_github_calbevik_scda_PhoneGyro_nativeWanted(
    JNIEnv *env, jclass type) {
  return wanted;
}

JNIEXPORT void JNICALL Java_io_github_calbevik_scda_PhoneGyro_nativeSample(
    JNIEnv *env, jclass type, jboolean accel, jfloat x, jfloat y, jfloat z, jlong nanoseconds,
    jint rotation) {
  gyro[0] += 1;
  gyro[1] = accel ? 1 : 0;
  gyro[2] = x;
  gyro[3] = y;
  gyro[4] = z;
  gyro[5] = (double) nanoseconds;
  gyro[6] = rotation;
}

JNIEXPORT void JNICALL Java_io_github_calbevik_scda_PhoneGyro_nativeReset(
    JNIEnv *env, jclass type, jboolean enabled) {
  gyro[7] = enabled ? 1 : 0;
}
