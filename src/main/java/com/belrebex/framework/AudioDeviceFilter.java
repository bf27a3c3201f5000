/*
 * A predicate that accepts an AudioDeviceInfo found in either of two lists given at construction;
 * it can be used wherever a java.util.function.Predicate is taken.
 */
package com.belrebex.framework;

import android.media.AudioDeviceInfo;

import java.util.ArrayList;
import java.util.function.Predicate;

public final class AudioDeviceFilter implements Predicate {

    public final ArrayList outputDevices;
    public final ArrayList inputDevices;

    public AudioDeviceFilter(ArrayList outputDevices, ArrayList inputDevices) {
        this.outputDevices = outputDevices;
        this.inputDevices = inputDevices;
    }

    @Override
    public final boolean test(Object info) {
        AudioDeviceInfo deviceInfo = (AudioDeviceInfo) info;
        // Matching relies on ArrayList.contains and so on AudioDeviceInfo.equals; any input that
        // is not an AudioDeviceInfo throws ClassCastException.
        return outputDevices.contains(deviceInfo) || inputDevices.contains(deviceInfo);
    }
}
