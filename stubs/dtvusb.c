/*
 * Stand-in for libdtvusb.so, the LME USB DTV dongle's USB transport library, which is not
 * available here. lmedtvsdk loads it before libdtvdev-sdk.so; the dongle stand-in in
 * dtvdev-sdk.c reads the device's descriptor itself and needs no transport, so this
 * library only has to load.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	return JNI_VERSION_1_6;
}
