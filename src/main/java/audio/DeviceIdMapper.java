/*
 * As a ToIntFunction, it maps a stream of devices to an int stream of their ids.
 */
package audio;

import android.media.AudioDeviceInfo;

import java.util.function.ToIntFunction;

/**
 * Maps an audio device to its id.
 */
public final class DeviceIdMapper implements ToIntFunction<AudioDeviceInfo> {

	@Override
	public final int applyAsInt(AudioDeviceInfo device) {
		return device.getId();
	}
}
