/*
 * Engine stand-in (libGridLegends.so): the native engine is not part of this project. One function
 * per `native` method of the Java side; each reports its call through android.util.Log (tag
 * "Engine", message "Class.method(args)") and returns a neutral value, except the version check,
 * the input detector's initialisation and asset-pack loading, which succeed.
 */
#include "report.h"

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralAssetPacksHandler_nativeAvailableAssets(JNIEnv *env, jobject self, jobjectArray assetNames) {
	struct call engine_call;
	call_begin(&engine_call, "FeralAssetPacksHandler.nativeAvailableAssets");
	arg_strings(env, &engine_call, assetNames);
	call_end(env, &engine_call);
}

JNIEXPORT jboolean JNICALL Java_com_belrebex_framework_FeralAssetPacksHandler_nativeLoadAssetPackData(JNIEnv *env, jobject self, jstring name, jboolean isDlc, jstring signaturePath, jstring packPath, jlong signatureOffset, jlong packOffset, jlong signatureLength, jlong packLength) {
	struct call engine_call;
	call_begin(&engine_call, "FeralAssetPacksHandler.nativeLoadAssetPackData");
	arg_string(env, &engine_call, name);
	arg_bool(&engine_call, isDlc);
	arg_string(env, &engine_call, signaturePath);
	arg_string(env, &engine_call, packPath);
	arg_long(&engine_call, (long long) signatureOffset);
	arg_long(&engine_call, (long long) packOffset);
	arg_long(&engine_call, (long long) signatureLength);
	arg_long(&engine_call, (long long) packLength);
	call_end(env, &engine_call);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralAssetPacksHandler_nativeLoadAssetProgress(JNIEnv *env, jobject self, jstring name, jint androidStatus, jlong progressBytes, jlong totalBytes, jdouble p, jint errorCode) {
	struct call engine_call;
	call_begin(&engine_call, "FeralAssetPacksHandler.nativeLoadAssetProgress");
	arg_string(env, &engine_call, name);
	arg_long(&engine_call, androidStatus);
	arg_long(&engine_call, (long long) progressBytes);
	arg_long(&engine_call, (long long) totalBytes);
	arg_double(&engine_call, p);
	arg_long(&engine_call, errorCode);
	call_end(env, &engine_call);
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralAssetPacksHandler_nativeProgressAssetCompleted(JNIEnv *env, jobject self, jstring name) {
	struct call engine_call;
	call_begin(&engine_call, "FeralAssetPacksHandler.nativeProgressAssetCompleted");
	arg_string(env, &engine_call, name);
	call_end(env, &engine_call);
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralCloudDrive_nativeSetCloudFileCount(JNIEnv *env, jobject self, jint count) {
	struct call engine_call;
	call_begin(&engine_call, "FeralCloudDrive.nativeSetCloudFileCount");
	arg_long(&engine_call, count);
	call_end(env, &engine_call);
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralCloudDrive_nativeSyncCompleteCallback(JNIEnv *env, jobject self, jboolean noError) {
	struct call engine_call;
	call_begin(&engine_call, "FeralCloudDrive.nativeSyncCompleteCallback");
	arg_bool(&engine_call, noError);
	call_end(env, &engine_call);
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralDisplayCutoutWatcher_nativeSetCutouts(JNIEnv *env, jobject self, jint count, jfloatArray t, jfloatArray b, jfloatArray l, jfloatArray r) {
	struct call engine_call;
	call_begin(&engine_call, "FeralDisplayCutoutWatcher.nativeSetCutouts");
	arg_long(&engine_call, count);
	arg_floats(env, &engine_call, t);
	arg_floats(env, &engine_call, b);
	arg_floats(env, &engine_call, l);
	arg_floats(env, &engine_call, r);
	call_end(env, &engine_call);
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_completeDialog(JNIEnv *env, jobject self, jint id) {
	struct call engine_call;
	call_begin(&engine_call, "FeralGameActivity.completeDialog");
	arg_long(&engine_call, id);
	call_end(env, &engine_call);
}

JNIEXPORT jint JNICALL Java_com_belrebex_framework_FeralGameActivity_findMachineType(JNIEnv *env, jobject self) {
	struct call engine_call;
	call_begin(&engine_call, "FeralGameActivity.findMachineType");
	call_end(env, &engine_call);
	return 0;
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeDialogResult(JNIEnv *env, jobject self, jint id, jint which, jobjectArray state) {
	struct call engine_call;
	call_begin(&engine_call, "FeralGameActivity.nativeDialogResult");
	arg_long(&engine_call, id);
	arg_long(&engine_call, which);
	arg_array(env, &engine_call, (jarray) state, "Object");
	call_end(env, &engine_call);
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeDriveAccessGranted(JNIEnv *env, jobject self) {
	struct call engine_call;
	call_begin(&engine_call, "FeralGameActivity.nativeDriveAccessGranted");
	call_end(env, &engine_call);
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeGooglePlayConnection(JNIEnv *env, jobject self, jstring playerName, jboolean connected) {
	struct call engine_call;
	call_begin(&engine_call, "FeralGameActivity.nativeGooglePlayConnection");
	arg_string(env, &engine_call, playerName);
	arg_bool(&engine_call, connected);
	call_end(env, &engine_call);
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeMouseDisconnected(JNIEnv *env, jobject self) {
	struct call engine_call;
	call_begin(&engine_call, "FeralGameActivity.nativeMouseDisconnected");
	call_end(env, &engine_call);
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeTextInputResult(JNIEnv *env, jobject self, jstring text) {
	struct call engine_call;
	call_begin(&engine_call, "FeralGameActivity.nativeTextInputResult");
	arg_string(env, &engine_call, text);
	call_end(env, &engine_call);
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_notifyExternalAudio(JNIEnv *env, jobject self, jboolean outputPresent, jboolean outputRecorded, jboolean hasInput) {
	struct call engine_call;
	call_begin(&engine_call, "FeralGameActivity.notifyExternalAudio");
	arg_bool(&engine_call, outputPresent);
	arg_bool(&engine_call, outputRecorded);
	arg_bool(&engine_call, hasInput);
	call_end(env, &engine_call);
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_notifyFoldState(JNIEnv *env, jobject self, jboolean hasFold, jboolean changed) {
	struct call engine_call;
	call_begin(&engine_call, "FeralGameActivity.notifyFoldState");
	arg_bool(&engine_call, hasFold);
	arg_bool(&engine_call, changed);
	call_end(env, &engine_call);
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_notifyNetworkChanged(JNIEnv *env, jobject self, jboolean connected) {
	struct call engine_call;
	call_begin(&engine_call, "FeralGameActivity.notifyNetworkChanged");
	arg_bool(&engine_call, connected);
	call_end(env, &engine_call);
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_onKeyboardConnected(JNIEnv *env, jobject self) {
	struct call engine_call;
	call_begin(&engine_call, "FeralGameActivity.onKeyboardConnected");
	call_end(env, &engine_call);
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_onKeyboardDisconnected(JNIEnv *env, jobject self) {
	struct call engine_call;
	call_begin(&engine_call, "FeralGameActivity.onKeyboardDisconnected");
	call_end(env, &engine_call);
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_onMouseConnected(JNIEnv *env, jobject self) {
	struct call engine_call;
	call_begin(&engine_call, "FeralGameActivity.onMouseConnected");
	call_end(env, &engine_call);
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_setAudioFocus(JNIEnv *env, jobject self, jboolean focused) {
	struct call engine_call;
	call_begin(&engine_call, "FeralGameActivity.setAudioFocus");
	arg_bool(&engine_call, focused);
	call_end(env, &engine_call);
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGoogleBillingServices_nativeAcknowledgePurchase(JNIEnv *env, jobject self, jobject purchase) {
	struct call engine_call;
	call_begin(&engine_call, "FeralGoogleBillingServices.nativeAcknowledgePurchase");
	arg_object(env, &engine_call, purchase);
	call_end(env, &engine_call);
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGoogleBillingServices_nativeConsumePurchaseCompleted(JNIEnv *env, jobject self, jstring productID, jstring payload, jboolean successful) {
	struct call engine_call;
	call_begin(&engine_call, "FeralGoogleBillingServices.nativeConsumePurchaseCompleted");
	arg_string(env, &engine_call, productID);
	arg_string(env, &engine_call, payload);
	arg_bool(&engine_call, successful);
	call_end(env, &engine_call);
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGoogleBillingServices_nativeProcessPurchaseItems(JNIEnv *env, jobject self, jboolean responseOk, jobjectArray items, jboolean shouldAcknowledge) {
	struct call engine_call;
	call_begin(&engine_call, "FeralGoogleBillingServices.nativeProcessPurchaseItems");
	arg_bool(&engine_call, responseOk);
	arg_array(env, &engine_call, (jarray) items, "Purchase");
	arg_bool(&engine_call, shouldAcknowledge);
	call_end(env, &engine_call);
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGoogleBillingServices_nativeProductDetails(JNIEnv *env, jobject self, jobjectArray items) {
	struct call engine_call;
	call_begin(&engine_call, "FeralGoogleBillingServices.nativeProductDetails");
	arg_array(env, &engine_call, (jarray) items, "SkuDetails");
	call_end(env, &engine_call);
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGoogleBillingServices_nativeRequestPurchaseCompleted(JNIEnv *env, jobject self, jint resultCode, jstring productID) {
	struct call engine_call;
	call_begin(&engine_call, "FeralGoogleBillingServices.nativeRequestPurchaseCompleted");
	arg_long(&engine_call, resultCode);
	arg_string(env, &engine_call, productID);
	call_end(env, &engine_call);
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGoogleBillingServices_nativeSetObfuscatedAccountID(JNIEnv *env, jobject self, jstring accountID) {
	struct call engine_call;
	call_begin(&engine_call, "FeralGoogleBillingServices.nativeSetObfuscatedAccountID");
	arg_string(env, &engine_call, accountID);
	call_end(env, &engine_call);
}

JNIEXPORT jboolean JNICALL Java_com_belrebex_framework_FeralInputDeviceDetector_nativeInitialise(JNIEnv *env, jobject self) {
	struct call engine_call;
	call_begin(&engine_call, "FeralInputDeviceDetector.nativeInitialise");
	call_end(env, &engine_call);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralInputDeviceDetector_nativeInputDeviceAdded(JNIEnv *env, jobject self, jint deviceId, jstring deviceType, jstring deviceName, jint vendorId, jint productId, jint keyboardType, jobjectArray motionRanges) {
	struct call engine_call;
	call_begin(&engine_call, "FeralInputDeviceDetector.nativeInputDeviceAdded");
	arg_long(&engine_call, deviceId);
	arg_string(env, &engine_call, deviceType);
	arg_string(env, &engine_call, deviceName);
	arg_long(&engine_call, vendorId);
	arg_long(&engine_call, productId);
	arg_long(&engine_call, keyboardType);
	arg_array(env, &engine_call, (jarray) motionRanges, "MotionRange");
	call_end(env, &engine_call);
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralInputDeviceDetector_nativeInputDeviceRemoved(JNIEnv *env, jobject self, jint deviceId) {
	struct call engine_call;
	call_begin(&engine_call, "FeralInputDeviceDetector.nativeInputDeviceRemoved");
	arg_long(&engine_call, deviceId);
	call_end(env, &engine_call);
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralThermalStateHandler_nativeThermalStatusChanged(JNIEnv *env, jobject self, jint status) {
	struct call engine_call;
	call_begin(&engine_call, "FeralThermalStateHandler.nativeThermalStatusChanged");
	arg_long(&engine_call, status);
	call_end(env, &engine_call);
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_firebase_FeralCloudMessagingService_nativeTokenObtained(JNIEnv *env, jobject self, jstring token) {
	struct call engine_call;
	call_begin(&engine_call, "FeralCloudMessagingService.nativeTokenObtained");
	arg_string(env, &engine_call, token);
	call_end(env, &engine_call);
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_sdl_FeralSDLActivity_nativeFocusChanged(JNIEnv *env, jobject self, jboolean focusChange) {
	struct call engine_call;
	call_begin(&engine_call, "FeralSDLActivity.nativeFocusChanged");
	arg_bool(&engine_call, focusChange);
	call_end(env, &engine_call);
}

JNIEXPORT jstring JNICALL Java_com_belrebex_framework_sdl_FeralSDLActivity_nativeGetVersion(JNIEnv *env, jobject self) {
	struct call engine_call;
	call_begin(&engine_call, "FeralSDLActivity.nativeGetVersion");
	call_end(env, &engine_call);
	return (*env)->NewStringUTF(env, "2.28.5");
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_sdl_FeralSDLActivity_nativePause(JNIEnv *env, jobject self) {
	struct call engine_call;
	call_begin(&engine_call, "FeralSDLActivity.nativePause");
	call_end(env, &engine_call);
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_sdl_FeralSDLActivity_nativeQuit(JNIEnv *env, jobject self) {
	struct call engine_call;
	call_begin(&engine_call, "FeralSDLActivity.nativeQuit");
	call_end(env, &engine_call);
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_sdl_FeralSDLActivity_nativeResume(JNIEnv *env, jobject self) {
	struct call engine_call;
	call_begin(&engine_call, "FeralSDLActivity.nativeResume");
	call_end(env, &engine_call);
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_sdl_FeralSDLActivity_nativeSendQuit(JNIEnv *env, jobject self) {
	struct call engine_call;
	call_begin(&engine_call, "FeralSDLActivity.nativeSendQuit");
	call_end(env, &engine_call);
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_sdl_FeralSDLActivity_nativeSetenv(JNIEnv *env, jobject self, jstring name, jstring value) {
	struct call engine_call;
	call_begin(&engine_call, "FeralSDLActivity.nativeSetenv");
	arg_string(env, &engine_call, name);
	arg_string(env, &engine_call, value);
	call_end(env, &engine_call);
}

JNIEXPORT jint JNICALL Java_com_belrebex_framework_sdl_FeralSDLActivity_nativeSetupJNI(JNIEnv *env, jobject self) {
	struct call engine_call;
	call_begin(&engine_call, "FeralSDLActivity.nativeSetupJNI");
	call_end(env, &engine_call);
	return 0;
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_sdl_FeralSDLAudioManager_addAudioDevice(JNIEnv *env, jobject self, jboolean input, jint deviceId) {
	struct call engine_call;
	call_begin(&engine_call, "FeralSDLAudioManager.addAudioDevice");
	arg_bool(&engine_call, input);
	arg_long(&engine_call, deviceId);
	call_end(env, &engine_call);
}

JNIEXPORT jint JNICALL Java_com_belrebex_framework_sdl_FeralSDLAudioManager_nativeSetupJNI(JNIEnv *env, jobject self) {
	struct call engine_call;
	call_begin(&engine_call, "FeralSDLAudioManager.nativeSetupJNI");
	call_end(env, &engine_call);
	return 0;
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_sdl_FeralSDLAudioManager_removeAudioDevice(JNIEnv *env, jobject self, jboolean input, jint deviceId) {
	struct call engine_call;
	call_begin(&engine_call, "FeralSDLAudioManager.removeAudioDevice");
	arg_bool(&engine_call, input);
	arg_long(&engine_call, deviceId);
	call_end(env, &engine_call);
}
