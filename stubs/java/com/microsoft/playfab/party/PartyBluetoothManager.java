// Stand-in for PlayFab Party's com.microsoft.playfab.party.PartyBluetoothManager (not served by any
// registry). It behaves as a device with no Bluetooth headset: the state only leaves
// HEADSET_UNAVAILABLE while SCO audio is being started or stopped through the AudioManager.
package com.microsoft.playfab.party;

import android.content.Context;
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

  // No headset can be found, so starting leaves the state as it is.
  public void start() {
  }

  public void stop() {
    if (mState == State.SCO_CONNECTING || mState == State.SCO_CONNECTED) {
      mAudioManager.stopBluetoothSco();
    }
    mState = State.HEADSET_UNAVAILABLE;
  }

  public void updateDevice() {
    if (mState == State.SCO_DISCONNECTING) {
      mState = State.HEADSET_UNAVAILABLE;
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
