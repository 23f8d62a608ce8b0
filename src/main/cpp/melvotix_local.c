/* placeholder, replaced by the engine */
#include <jni.h>
JNIEXPORT jboolean JNICALL Java_com_melvotix_vpn_LocalEngine_start(JNIEnv *e, jobject s, jobject svc, jint m) { return JNI_FALSE; }
