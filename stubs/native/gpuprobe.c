/*
 * Stand-in for the GPU probe libscda_gpuprobe behind DriverChoice.nativeSupported: the
 * stand-in phone has no real GPU, and its GPU counts as supported by the bundled driver.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_io_github_calbevik_scda_DriverChoice_nativeSupported(
    JNIEnv *env, jclass type) {
  return JNI_TRUE;
}
