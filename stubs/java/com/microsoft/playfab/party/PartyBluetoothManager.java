// Stand-in for PlayFab Party's com.microsoft.playfab.party.PartyBluetoothManager (not served by any
// registry). It answers from the device's audio outputs: a headset is available while the
// AudioManager lists a Bluetooth SCO output, and SCO audio counts as connected once the
// AudioManager reports it on.
package com.microsoft.playfab.party;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

public class PartyBluetoothManager {
  public enum State {
    HEADSET_UNAVAILABLE,
    HEADSET_AVAILABLE,
    SCO_CONNECTING,
    SCO_CONNECTED,
    SCO_DISCONNECTING,
  }

  private final AudioManager mAudioManager;
  private State mState = State.HEADSET_UNAVAILABLE;

  private PartyBluetoothManager(Context context, AudioDeviceChangeMonitoringService service) {
    mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
  }

  public static PartyBluetoothManager create(Context context, AudioDeviceChangeMonitoringService service) {
    return new PartyBluetoothManager(context, service);
  }

  public State getState() {
    return mState;
  }

  public void start() {
    updateDevice();
  }

  public void stop() {
    if (mState == State.SCO_CONNECTING || mState == State.SCO_CONNECTED) {
      mAudioManager.stopBluetoothSco();
    }
    mState = State.HEADSET_UNAVAILABLE;
  }

  public void updateDevice() {
    if (mState == State.SCO_CONNECTING) {
      if (mAudioManager.isBluetoothScoOn()) {
        mState = State.SCO_CONNECTED;
      }
    }
    else if (mState != State.SCO_CONNECTED) {
      mState = State.HEADSET_UNAVAILABLE;
      for (AudioDeviceInfo device : mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
        if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
          mState = State.HEADSET_AVAILABLE;
        }
      }
    }
  }

  public void startScoAudio() {
    mState = State.SCO_CONNECTING;
    mAudioManager.startBluetoothSco();
  }

  public void stopScoAudio() {
    mState = State.SCO_DISCONNECTING;
    mAudioManager.stopBluetoothSco();
  }
}
