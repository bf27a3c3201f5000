/*
 * Android calls these methods with each batch of devices that were added or removed. Each device
 * is forwarded to FeralSDLAudioManager on its own, with isSource telling an input from an output.
 */
package audio;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

import com.belrebex.framework.sdl.FeralSDLAudioManager;

/**
 * Reports audio devices as they are plugged in and out to the engine: an input (source) or output
 * with its id.
 */
public final class AudioDeviceListener extends AudioDeviceCallback {

	@Override
	public final void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
		for (AudioDeviceInfo device : addedDevices) {
			FeralSDLAudioManager.addAudioDevice(device.isSource(), device.getId());
		}
	}

	@Override
	public final void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
		for (AudioDeviceInfo device : removedDevices) {
			FeralSDLAudioManager.removeAudioDevice(device.isSource(), device.getId());
		}
	}
}
