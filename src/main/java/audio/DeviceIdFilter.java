/*
 * As a Predicate over AudioDeviceInfo, it keeps only a device whose getId equals deviceId, so a
 * search over the device list finds the device the caller names.
 */
package audio;

import android.media.AudioDeviceInfo;

import java.util.function.Predicate;

/**
 * Matches the audio device with the given id. Kind 0 serves capture and kind 1 playback; both
 * compare the id.
 */
public final class DeviceIdFilter implements Predicate<AudioDeviceInfo> {

	public final int deviceId;
	public final int kind;

	public DeviceIdFilter(int deviceId, int kind) {
		this.deviceId = deviceId;
		this.kind = kind;
	}

	@Override
	public final boolean test(AudioDeviceInfo device) {
		return device.getId() == this.deviceId;
	}
}
