/*
 * Runs the native game as a NativeActivity and passes Android lifecycle and focus events to native
 * code. onCreate goes on only when the native library reports the expected version string. It then
 * publishes the static instance, binds JNI and builds the shared audio manager. onDestroy undoes
 * this in reverse, unregistering audio callbacks and quitting native code before clearing the
 * instance.
 */
package com.belrebex.framework.sdl;

import audio.AudioDeviceListener;

import android.app.NativeActivity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.annotation.Keep;

public class FeralSDLActivity extends NativeActivity {

	/**
	 * Null until the version check in onCreate passes, and null again after onDestroy; getContext
	 * returns it.
	 */
	public static FeralSDLActivity instance = null;

	static final String sdlVer = "2.28.5";

	@Keep
	public static Context getContext() {
		return instance;
	}

	/**
	 * Copies each manifest meta-data entry whose key starts with "SDL_ENV." into the native
	 * environment, dropping the 8-character prefix, so SDL_ENV.FOO=1 becomes FOO=1. Null values
	 * are skipped. It returns false with no context, no meta-data or any exception.
	 */
	@SuppressWarnings("unused")
	@Keep
	public static boolean getManifestEnvironmentVariables() {
		try {
			if (getContext() == null) {
				return false;
			}
			ApplicationInfo applicationInfo = getContext()
					.getPackageManager()
					.getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = applicationInfo.metaData;
			if (metaData == null) {
				return false;
			}

			for (String key : metaData.keySet()) {
				if (!key.startsWith("SDL_ENV.")) {
					continue;
				}
				Object value = metaData.get(key);
				if (value == null) {
					continue;
				}
				nativeSetenv(key.substring(8), value.toString());
			}
		} catch (Exception e) {
			e.toString();
			return false;
		}
		return true;
	}

	// 1: resumed, 2: paused
	public int state;

	/**
	 * Reacts only to a real change: 1 calls nativeResume, 2 calls nativePause, other values are
	 * stored silently. From the default 0, the first onStart resumes.
	 */
	public final void setLifecycleState(int newState) {
		if (state != newState) {
			state = newState;
			switch (state) {
				case 1:
					nativeResume();
					break;

				case 2:
					nativePause();
					break;

				default:
					break;
			}
		}
	}

	public FeralSDLAudioManager audioManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);
		if (!nativeGetVersion().equals(sdlVer)) {
			return;
		}
		instance = this;
		nativeSetupJNI();
		FeralSDLAudioManager.nativeSetupJNI();

		FeralSDLAudioManager manager = new FeralSDLAudioManager();
		FeralSDLAudioManager.instance = manager;
		manager.activity = this;
		manager.audioTrack = null;
		manager.audioRecord = null;
		manager.audioDeviceCallback = new AudioDeviceListener();
		if (manager.activity != null) {
			AudioManager systemAudioManager = (AudioManager) manager.activity.getSystemService("audio");
			systemAudioManager.registerAudioDeviceCallback(manager.audioDeviceCallback, null);
		}
		audioManager = manager;
	}

	@Override
	public void onDestroy() {
		FeralSDLAudioManager manager = audioManager;
		// A failed version check in onCreate made no audio manager.
		if (manager != null && manager.activity != null) {
			AudioManager systemAudioManager = (AudioManager) manager.activity.getSystemService("audio");
			systemAudioManager.unregisterAudioDeviceCallback(manager.audioDeviceCallback);
			manager.activity = null;
		}
		FeralSDLAudioManager.instance = null;
		audioManager = null;

		nativeSendQuit();
		nativeQuit();

		instance = null;

		super.onDestroy();
	}

	/* Activity lifecycle */
	@Override
	public void onStart() {
		super.onStart();

		setLifecycleState(1);
	}

	@Override
	public void onStop() {
		super.onStop();

		setLifecycleState(2);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Gaining focus also moves to the resumed state if it is not already; losing focus reports
		// the change but does not pause.
		if (hasFocus) {
			setLifecycleState(1);

			nativeFocusChanged(true);
		} else {
			nativeFocusChanged(false);
		}
	}

	public static native String nativeGetVersion();

	public static native void nativeSetenv(String name, String value);

	public static native int nativeSetupJNI();

	public static native void nativeResume();

	public static native void nativePause();

	public static native void nativeFocusChanged(boolean focusChange);

	public static native void nativeQuit();

	public static native void nativeSendQuit();
}
