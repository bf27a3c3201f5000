/*
 * Same test as AudioDeviceFilter, but it reads the detector's outputDevices and inputDevices on
 * each call, so later changes to those lists change the result.
 */
package com.belrebex.framework;

import android.media.AudioDeviceInfo;

import java.util.function.Predicate;

public final class AudioDevicePredicate implements Predicate {

    public final FeralAudioDeviceDetector detector;

    public AudioDevicePredicate(FeralAudioDeviceDetector detector) {
        this.detector = detector;
    }

    @Override
    public final boolean test(Object info) {
        AudioDeviceInfo deviceInfo = (AudioDeviceInfo) info;
        return detector.outputDevices.contains(deviceInfo) || detector.inputDevices.contains(deviceInfo);
    }
}
