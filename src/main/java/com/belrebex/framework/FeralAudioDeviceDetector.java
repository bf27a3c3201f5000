/*
 * Maintains the current lists of audio output and input devices from the system's add and remove
 * callbacks. It reports to the activity whether an external output and a headset microphone are
 * connected. The device lists and the Bluetooth address set share the static deviceLock, and the
 * activity is notified outside that lock, only when a callback actually changed a list. It also
 * requests game audio focus and passes focus gains and losses to the activity through
 * setAudioFocus.
 */
package com.belrebex.framework;

import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FeralAudioDeviceDetector extends AudioDeviceCallback implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Static, so one lock guards device state across all instances.
     */
    public static final Object deviceLock;

    static {
        deviceLock = new Object();
    }

    /**
     * Used only to look up the audio service. All notifications go to activity, and they are
     * skipped when activity is null.
     */
    public final FeralGameActivity context;
    public final FeralGameActivity activity;
    /**
     * True only while focus is held; requestAudioFocus makes no new request while it is set.
     */
    public boolean hasAudioFocus;
    public ArrayList outputDevices;
    public ArrayList inputDevices;
    /**
     * Addresses of connected BLE and Bluetooth devices, maintained by the add and remove
     * callbacks. getOutputDeviceState checks it to mark the chosen output as wireless.
     */
    public final HashSet activeAddresses;

    public FeralAudioDeviceDetector(FeralGameActivity context, FeralGameActivity activity) {
        this.context = context;
        this.activity = activity;
        this.hasAudioFocus = false;
        this.outputDevices = new ArrayList();
        this.inputDevices = new ArrayList();
        this.activeAddresses = new HashSet();
    }

    /**
     * Returns {external output present, output address recorded as Bluetooth}. Only the first
     * listed sink of a headset, headphone, Bluetooth, BLE, USB or dock type decides the result,
     * and any other type never counts. For example, outputs [wired headphones, A2DP] give {true,
     * false} unless the headphones' address is in activeAddresses. With no match, both values are
     * false.
     */
    public final boolean[] getOutputDeviceState() {
        boolean[] state = new boolean[]{false, false};
        synchronized (deviceLock) {
            for (Object device : outputDevices) {
                if (!((AudioDeviceInfo)device).isSink()) {
                    continue;
                }
                if (((AudioDeviceInfo)device).getType() != AudioDeviceInfo.TYPE_BLE_HEADSET
                    && ((AudioDeviceInfo)device).getType() != AudioDeviceInfo.TYPE_BLE_SPEAKER
                    && ((AudioDeviceInfo)device).getType() != AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                    && ((AudioDeviceInfo)device).getType() != AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    && ((AudioDeviceInfo)device).getType() != AudioDeviceInfo.TYPE_DOCK
                    && ((AudioDeviceInfo)device).getType() != AudioDeviceInfo.TYPE_USB_DEVICE
                    && ((AudioDeviceInfo)device).getType() != AudioDeviceInfo.TYPE_USB_HEADSET
                    && ((AudioDeviceInfo)device).getType() != AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    && ((AudioDeviceInfo)device).getType() != AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    continue;
                }
                state[0] = true;
                state[1] = activeAddresses.contains(((AudioDeviceInfo) device).getAddress());

                return state;
            }
            return state;
        }
    }

    /**
     * True when any listed source is a BLE, USB, Bluetooth SCO or wired headset; any other source
     * type is skipped.
     */
    public final boolean hasInputDevice() {
        synchronized (deviceLock) {
            for (Object device : inputDevices) {
                if (!((AudioDeviceInfo)device).isSource()) {
                    continue;
                }
                if (((AudioDeviceInfo)device).getType() != AudioDeviceInfo.TYPE_BLE_HEADSET
                    && ((AudioDeviceInfo)device).getType() != AudioDeviceInfo.TYPE_USB_HEADSET
                    && ((AudioDeviceInfo)device).getType() != AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    && ((AudioDeviceInfo)device).getType() != AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the output and input state through the two helpers, each under deviceLock, then calls
     * the activity without holding the lock.
     */
    public final void notifyDeviceState() {
        if (activity != null) {
            boolean[] deviceState = getOutputDeviceState();
            boolean hasInput = hasInputDevice();

            activity.notifyExternalAudio(deviceState[0], deviceState[1], hasInput);
        }
    }

    /**
     * Remote submix devices are skipped. A device that is both a sink and a source goes into both
     * lists, and devices already listed are ignored, so a repeated callback causes no
     * notification.
     */
    @Override
    public final void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        super.onAudioDevicesAdded(addedDevices);

        ArrayList added_outputs = new ArrayList();
        ArrayList added_inputs = new ArrayList();
        synchronized (deviceLock) {
            for (AudioDeviceInfo addedDevice : addedDevices) {
                if (addedDevice.getType() == AudioDeviceInfo.TYPE_REMOTE_SUBMIX) {
                    continue;
                }
                if (addedDevice.isSink()) {
                    if (!outputDevices.contains(addedDevice)) {
                        added_outputs.add(addedDevice);
                    }
                }
                if (addedDevice.isSource()) {
                    if (!inputDevices.contains(addedDevice)) {
                        added_inputs.add(addedDevice);
                    }
                }
            }
            // Both new lists are merged so that Bluetooth addresses are recorded for new outputs
            // and new inputs alike; the HashSet keeps a single entry when one address appears in
            // both.
            List<AudioDeviceInfo> addedList = Stream.of(new List[]{added_outputs, added_inputs}).flatMap(l -> ((List<AudioDeviceInfo>) l).stream()).collect(Collectors.toList());
            for (AudioDeviceInfo device : addedList) {
                if (device.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET
                    || device.getType() == AudioDeviceInfo.TYPE_BLE_SPEAKER
                    || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                    || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    activeAddresses.add(device.getAddress());
                }
            }
            outputDevices.addAll(added_outputs);
            inputDevices.addAll(added_inputs);
        }
        // Notifies after the lock is released, and only when something new was listed.
        if (!added_outputs.isEmpty() || !added_inputs.isEmpty()) {
            notifyDeviceState();
        }
    }

    /**
     * Mirrors onAudioDevicesAdded: only devices already listed are removed, their Bluetooth
     * addresses are dropped from activeAddresses, and the activity is notified only if a list
     * changed.
     */
    @Override
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        super.onAudioDevicesRemoved(removedDevices);

        ArrayList removed_outputs = new ArrayList();
        ArrayList removed_inputs = new ArrayList();
        synchronized (deviceLock) {
            for (AudioDeviceInfo removedDevice :  removedDevices) {
                if (removedDevice.getType() == AudioDeviceInfo.TYPE_REMOTE_SUBMIX) {
                    continue;
                }
                if (removedDevice.isSink()) {
                    if (outputDevices.contains(removedDevice)) {
                        removed_outputs.add(removedDevice);
                    }
                }
                if (removedDevice.isSource()) {
                    if (inputDevices.contains(removedDevice)) {
                        removed_inputs.add(removedDevice);
                    }
                }
            }
            List<AudioDeviceInfo> removedList = Stream.of(new List[]{removed_outputs, removed_inputs}).flatMap(l -> ((List<AudioDeviceInfo>) l).stream()).collect(Collectors.toList());
            for (AudioDeviceInfo device : removedList) {
                if (device.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET
                    || device.getType() == AudioDeviceInfo.TYPE_BLE_SPEAKER
                    || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                    || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    activeAddresses.remove(device.getAddress());
                }
            }
            outputDevices.removeAll(removed_outputs);
            inputDevices.removeAll(removed_inputs);
        }
        if (!removed_outputs.isEmpty() || !removed_inputs.isEmpty()) {
            notifyDeviceState();
        }
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        // AUDIOFOCUS_NONE is ignored and AUDIOFOCUS_GAIN marks focus as held. Every other value,
        // such as the loss codes, marks it as lost.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_NONE:
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                hasAudioFocus = true;
                if (activity != null) {
                    activity.setAudioFocus(true);
                }
                break;
            default:
                hasAudioFocus = false;
                if (activity != null) {
                    activity.setAudioFocus(false);
                }
                break;
        }
    }

    /**
     * Requests focus for game usage only when focus is not already held and no music is playing. A
     * granted request reports true, while a delayed or failed one reports false. Because delayed
     * gain is accepted, a later grant arrives through onAudioFocusChange.
     */
    @Keep
    public void requestAudioFocus() {
        boolean focused = hasAudioFocus;
        if (!focused) {
            // "audio" is the value of Context.AUDIO_SERVICE.
            AudioManager audioManager = (AudioManager) context.getSystemService("audio");
            if (audioManager != null && !audioManager.isMusicActive()) {
                AudioAttributes audioAttrs = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_ALL)
                    .build();

                AudioFocusRequest focusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttrs)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(this)
                        .build();
                int result = audioManager.requestAudioFocus(focusRequest);
                focused = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                hasAudioFocus = focused;
                if (activity != null) {
                    activity.setAudioFocus(focused);
                }
                // Marks the result as already reported, so the block below does not report again.
                focused = true;
            }
        }

        // Reached with focused still false only when focus was not held and no request was made,
        // for example while music was playing; the activity is then told focus is off.
        if (!focused) {
            if (activity != null) {
                activity.setAudioFocus(false);
            }
        }
    }
}
