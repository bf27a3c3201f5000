/*
 * Binds an Android service that chooses an audio output route (speaker, wired headset or Bluetooth
 * SCO) and applies it through AudioManager. setContext must run before startAudioDeviceService,
 * because binding, receiver registration and Bluetooth setup all use that static context. Once
 * connected, the service instance registers itself with native code. onCreate caches the audio
 * mode, listens for headset plug events and creates the Bluetooth manager. setActiveAudioDevice
 * and each headset plug event that is not the sticky one recompute the route in
 * updateAudioDevices, and the cached mode is restored on stop and destroy.
 */
package com.microsoft.playfab.party;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;

import java.util.Objects;

public class AudioDeviceChangeMonitoringService extends Service {
  /**
   * Static context shared by binding, unbinding, onCreate and onDestroy; it stays null until
   * setContext is called.
   */
  private static Context mContext;
  IBinder mBinder = new LocalBinder();
  private AudioManager mAudioManager;
  /**
   * Mode captured in onCreate so stopAudioDeviceMonitoring and onDestroy can put it back.
   */
  private int mCachedAudioMode;
  /**
   * Written only by WiredHeadsetReceiver; the sticky broadcast delivered at registration sets its
   * first value.
   */
  private boolean mWiredHeadsetConnected;
  private BroadcastReceiver mWiredHeadsetReceiver;
  /**
   * Route the caller asked for; DEFAULT from onCreate until setActiveAudioDevice.
   */
  private AudioDeviceType mUserSelectedAudioDevice;
  /**
   * Route actually chosen; null before the first update, so the first update always counts as a
   * change and applies AudioManager settings.
   */
  private AudioDeviceType mPartySelectedAudioDevice;
  private PartyBluetoothManager mBluetoothManager;

  static ServiceConnection mServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      try {
        // The cast relies on onBind returning a LocalBinder.
        AudioDeviceChangeMonitoringService.LocalBinder binder = (AudioDeviceChangeMonitoringService.LocalBinder)service;
        AudioDeviceChangeMonitoringService audioDeviceService = binder.getServiceInstance();
        // If the native method cannot be linked, the UnsatisfiedLinkError is caught and the
        // connection continues without registration.
        audioDeviceService.nativeSetAudioDeviceService();
      }
      catch (UnsatisfiedLinkError e) {
        String message = e.getLocalizedMessage();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
    }
  };

  public enum AudioDeviceType {
    DEFAULT,
    TELEPHONE_RECEIVER,
    SPEAKER,
    WIRED_HEADSET,
    BLUETOOTH_SCO,
  };

  /**
   * Index is the caller's device id, matching enum order; for example id 2 maps to SPEAKER.
   */
  private AudioDeviceType[] mAudioDeviceId2Type = {
    AudioDeviceType.DEFAULT,
    AudioDeviceType.TELEPHONE_RECEIVER,
    AudioDeviceType.SPEAKER,
    AudioDeviceType.WIRED_HEADSET,
    AudioDeviceType.BLUETOOTH_SCO,
  };

  public static void setContext(Context context) {
    mContext = context;
  }

  public class LocalBinder extends Binder {
    public AudioDeviceChangeMonitoringService getServiceInstance(){
      return AudioDeviceChangeMonitoringService.this;
    }
  }

  public static void startAudioDeviceService() {
    Intent intent = new Intent(mContext, AudioDeviceChangeMonitoringService.class);
    // BIND_AUTO_CREATE creates the service on first bind, which runs onCreate.
    mContext.bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
  }

  public static void stopAudioDeviceService() {
    mContext.unbindService(mServiceConnection);
  }

  // Service
  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Init the audio manager, get the initial mode, register for wired headset plug events

    mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    mCachedAudioMode = mAudioManager.getMode();

    mWiredHeadsetReceiver = new WiredHeadsetReceiver();
    // Registered on mContext rather than the service, so onDestroy must unregister on the same
    // context.
    mContext.registerReceiver(mWiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

    mUserSelectedAudioDevice = AudioDeviceType.DEFAULT;

    mBluetoothManager = PartyBluetoothManager.create(mContext, this);
  }

  @Override
  public void onDestroy() {
    // Set the audio mode back to the initial value, unregister the receiver
    mAudioManager.setMode(mCachedAudioMode);
    mContext.unregisterReceiver(mWiredHeadsetReceiver);
    mBluetoothManager.stop();
    super.onDestroy();
  }

  public void setActiveAudioDevice(final int audioDeviceId) {
    // Out-of-range ids such as -1 or 5 fall back to DEFAULT.
    if (audioDeviceId >= 0 && audioDeviceId < mAudioDeviceId2Type.length) {
      mUserSelectedAudioDevice = mAudioDeviceId2Type[audioDeviceId];
    }
    else {
      mUserSelectedAudioDevice = AudioDeviceType.DEFAULT;
    }
    // Control Bluetooth
    mBluetoothManager.start();

    // Update Device List
    updateAudioDevices();
  }

  /**
   * Unlike onDestroy, this leaves the headset receiver registered, so plug events still trigger
   * updates.
   */
  public void stopAudioDeviceMonitoring() {
    // Set the audio mode back to the initial value, stop the Bluetooth manager
    mAudioManager.setMode(mCachedAudioMode);
    mBluetoothManager.stop();
  }

  native public void nativeSetAudioDeviceService();

  public void updateAudioDevices() {
    Objects.toString(mBluetoothManager.getState());
    // place holder for audio type
    AudioDeviceType originalAudioDevice = mPartySelectedAudioDevice;
    // Refresh the Bluetooth device if a headset became available/unavailable or SCO is disconnecting
    if (mBluetoothManager.getState() == PartyBluetoothManager.State.HEADSET_AVAILABLE || mBluetoothManager.getState() == PartyBluetoothManager.State.HEADSET_UNAVAILABLE || mBluetoothManager.getState() == PartyBluetoothManager.State.SCO_DISCONNECTING) {
      // Refreshes the Bluetooth device before the state reads below when availability changed or
      // SCO is disconnecting.
      mBluetoothManager.updateDevice();
    }

    // DEFAULT, TELEPHONE_RECEIVER and BLUETOOTH_SCO prefer Bluetooth, then wired, then speaker;
    // WIRED_HEADSET prefers wired, then Bluetooth, then speaker. Example: WIRED_HEADSET requested,
    // headset unplugged, state SCO_CONNECTED gives BLUETOOTH_SCO.
    switch(mUserSelectedAudioDevice) {
      case DEFAULT:
      case TELEPHONE_RECEIVER:
      case BLUETOOTH_SCO: {
        if (mBluetoothManager.getState() == PartyBluetoothManager.State.SCO_CONNECTED ||
            mBluetoothManager.getState() == PartyBluetoothManager.State.SCO_CONNECTING ||
            mBluetoothManager.getState() == PartyBluetoothManager.State.HEADSET_AVAILABLE) {
          // If a bluetooth is connected, route there
          mPartySelectedAudioDevice = AudioDeviceType.BLUETOOTH_SCO;
        }
        else {
          // Otherwise, route to wired or speaker
          if (mWiredHeadsetConnected) {
            mPartySelectedAudioDevice = AudioDeviceType.WIRED_HEADSET;
          }
          else {
            mPartySelectedAudioDevice = AudioDeviceType.SPEAKER;
          }
        }
        break;
      }
      case SPEAKER: {
        mPartySelectedAudioDevice = AudioDeviceType.SPEAKER;
        break;
      }
      case WIRED_HEADSET: {
        if (mWiredHeadsetConnected) {
          mPartySelectedAudioDevice = AudioDeviceType.WIRED_HEADSET;
        }
        else if (mBluetoothManager.getState() == PartyBluetoothManager.State.SCO_CONNECTED ||
            mBluetoothManager.getState() == PartyBluetoothManager.State.SCO_CONNECTING ||
            mBluetoothManager.getState() == PartyBluetoothManager.State.HEADSET_AVAILABLE) {
          // If a bluetooth is connected, route there
          mPartySelectedAudioDevice = AudioDeviceType.BLUETOOTH_SCO;
        }
        else {
          mPartySelectedAudioDevice = AudioDeviceType.SPEAKER;
        }
      }
    }
    Objects.toString(mPartySelectedAudioDevice);

    // Brings the SCO link in line with the choice: picking SPEAKER while SCO_CONNECTED stops SCO
    // audio, while HEADSET_AVAILABLE with BLUETOOTH_SCO chosen starts it.
    if ((mBluetoothManager.getState() == PartyBluetoothManager.State.SCO_CONNECTED || mBluetoothManager.getState() == PartyBluetoothManager.State.SCO_CONNECTING)
        && mPartySelectedAudioDevice != AudioDeviceType.BLUETOOTH_SCO) {
      // Btn is connected but not selected by party, we have to disconnect
      mBluetoothManager.stopScoAudio();
      mBluetoothManager.updateDevice();
    }
    else if (mBluetoothManager.getState() == PartyBluetoothManager.State.HEADSET_AVAILABLE && mPartySelectedAudioDevice == AudioDeviceType.BLUETOOTH_SCO) {
      // Currently no HFP connection available, but need to connect Bluetooth.
      mBluetoothManager.startScoAudio();
    }

    // AudioManager is changed only when the route differs from before this call.
    if (originalAudioDevice != mPartySelectedAudioDevice) {
      // Audio device changed
      mPartySelectedAudioDevice.name();

      // Speaker uses MODE_NORMAL with speakerphone on; every other route uses
      // MODE_IN_COMMUNICATION with speakerphone off.
      if (mPartySelectedAudioDevice == AudioDeviceType.SPEAKER) {
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        mAudioManager.setSpeakerphoneOn(true);
      }
      else {
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mAudioManager.setSpeakerphoneOn(false);
      }
    }
  }

  /**
   * Inner class, so it can write the outer headset flag and call the outer updateAudioDevices.
   */
  public class WiredHeadsetReceiver extends BroadcastReceiver {
    private static final int STATE_UNPLUGGED = 0;
    private static final int HAS_NO_MIC = 0;
    private static final int HAS_MIC = 1;

    private WiredHeadsetReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // A missing state extra counts as unplugged; any nonzero state counts as plugged in.
      int state = intent.getIntExtra("state", STATE_UNPLUGGED);
      int microphone = intent.getIntExtra("microphone", HAS_NO_MIC);
      String name = intent.getAction();

      if (state == STATE_UNPLUGGED) {
        mWiredHeadsetConnected = false;
      }
      else {
        mWiredHeadsetConnected = true;
      }

      // The broadcast replayed on registration only records the initial headset state.
      if (isInitialStickyBroadcast()) {
        // Skip the device update for the sticky broadcast delivered on registration.
        return;
      }

      updateAudioDevices();
    }
  }
}
