/*
 * Engine stand-in (libparty.so): the native engine is not part of this project. One function
 * per `native` method of the Java side; each reports its call through android.util.Log (tag
 * "Engine", message "Class.method(args)") and returns a neutral value, except the version check,
 * the input detector's initialisation and asset-pack loading, which succeed.
 */
#include "report.h"

JNIEXPORT void JNICALL Java_com_microsoft_playfab_party_AudioDeviceChangeMonitoringService_nativeSetAudioDeviceService(JNIEnv *env, jobject self) {
	struct call engine_call;
	call_begin(&engine_call, "AudioDeviceChangeMonitoringService.nativeSetAudioDeviceService");
	call_end(env, &engine_call);
}
