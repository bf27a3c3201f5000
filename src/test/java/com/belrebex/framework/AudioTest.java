/*
 * Exercises the game's audio bridge under Robolectric. Each test starts MainActivity, then drives
 * the shadowed AudioManager, AudioTrack and AudioRecord, and checks either what the static
 * FeralSDLAudioManager methods return or the engine calls logged under the "Engine" tag, read
 * through InputVibrationTest.engine(). Hot-plug, headset and routing callbacks are posted to the
 * main looper, so tests idle it before reading results. tearDown closes playback and capture after
 * every test, so the static manager instance starts each test with no open track or record.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPort;
import android.media.AudioTrack;
import android.os.Looper;

import com.belrebex.framework.sdl.FeralSDLAudioManager;
import com.belrebex.gridlegends_android.MainActivity;
import com.microsoft.playfab.party.AudioDeviceChangeMonitoringService;
import com.microsoft.playfab.party.PartyBluetoothManager;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Issue 11: SDL playback and capture, audio devices and focus, PlayFab's voice routing. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private FeralGameActivity activity;
    private ShadowAudioManager audio;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its audio device
        // listeners are registered before any test adds or removes devices.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        audio = shadowOf(activity.getSystemService(AudioManager.class));
        // Clearing the log drops the engine calls made during start-up, so later contains and
        // endsWith checks see only this test's calls.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        // The track and record live on a static instance, so closing them here keeps a stream
        // opened by one test from leaking into the next.
        FeralSDLAudioManager.audioClose();
        FeralSDLAudioManager.captureClose();
    }

    /** A device as the audio service reports it: its type, id and direction. */
    static AudioDeviceInfo device(int type, int id, boolean sink) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // The builder sets only the type, so the direction is written into the port's private
        // mRole field, where isSink and isSource read it.
        ReflectionHelpers.setField(device.getPort(), "mRole", sink ? AudioPort.ROLE_SINK : AudioPort.ROLE_SOURCE);
        // The id is stored in the port handle's mId field, which getId reads; the capture test
        // gives an input and an output the same id to show the code also checks direction.
        ReflectionHelpers.setField(ReflectionHelpers.getField(device.getPort(), "mHandle"), "mId", id);
        return device;
    }

    @Test
    public void playbackOpensWritesAndCloses() {
        AtomicInteger written = new AtomicInteger();
        // The listener counts bytes that actually reach any AudioTrack, so a write that is dropped
        // before the track leaves the count at zero.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            // The returned array repeats the opened spec in argument order: rate, encoding,
            // channels, then the frame count.
            int[] opened = FeralSDLAudioManager.audioOpen(48000, AudioFormat.ENCODING_PCM_16BIT, 2, 1024, 0);
            assertEquals(48000, opened[0]);
            assertEquals(AudioFormat.ENCODING_PCM_16BIT, opened[1]);
            assertEquals(2, opened[2]);
            // The frame count can come back larger than asked, so only the lower bound of 1024 is
            // checked.
            assertTrue(opened[3] >= 1024);
            // The track is kept before closing because audioClose nulls the field, and the state
            // check needs the released object.
            AudioTrack track = FeralSDLAudioManager.instance.audioTrack;
            FeralSDLAudioManager.audioWriteByteBuffer(new byte[512]);
            assertEquals(512, written.get());

            FeralSDLAudioManager.audioClose();
            assertNull(FeralSDLAudioManager.instance.audioTrack);
            // A released AudioTrack reports STATE_UNINITIALIZED, which shows close released the
            // track and did not only drop the reference.
            assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        } finally {
            // The data listener is static on ShadowAudioTrack, so it is removed even when an
            // assertion fails.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void captureOpensAndReads() {
        // The source fills every requested short with 7. The read's return value and the last
        // element therefore show that the whole buffer came from the record.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 7);
                return sizeInShorts;
            }
        });
        // Both lists hold a device with id 5, one input and one output.
        audio.setInputDevices(Arrays.asList(device(AudioDeviceInfo.TYPE_BUILTIN_MIC, 5, false)));
        audio.setOutputDevices(Arrays.asList(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 5, true)));
        int[] opened = FeralSDLAudioManager.captureOpen(16000, AudioFormat.ENCODING_PCM_16BIT, 1, 256, 5);
        // Capture is routed to the input with the asked id, not an output sharing it.
        assertTrue(FeralSDLAudioManager.instance.audioRecord.getPreferredDevice().isSource());
        assertEquals(16000, opened[0]);
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, opened[1]);
        assertEquals(1, opened[2]);
        short[] buffer = new short[128];
        // A blocking read of 128 shorts returns the count read, and buffer[127] being 7 shows the
        // full length was filled.
        assertEquals(128, FeralSDLAudioManager.captureReadShortBuffer(buffer, true));
        assertEquals(7, buffer[127]);
    }

    @Test
    public void deviceListsAndHotPlugReachTheEngine() {
        audio.setInputDevices(Arrays.asList(device(AudioDeviceInfo.TYPE_BUILTIN_MIC, 5, false)));
        audio.setOutputDevices(Arrays.asList(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 6, true), device(AudioDeviceInfo.TYPE_WIRED_HEADSET, 7, true)));
        // The engine receives bare device ids, in the order the audio service lists them.
        assertArrayEquals(new int[] {5}, FeralSDLAudioManager.getAudioInputDevices());
        assertArrayEquals(new int[] {6, 7}, FeralSDLAudioManager.getAudioOutputDevices());

        AudioDeviceInfo usb = device(AudioDeviceInfo.TYPE_USB_HEADSET, 9, false);
        // With the second argument true, the registered device callbacks are notified. Adding and
        // then removing the same USB input should log one add and one remove, each carrying true
        // and id 9.
        audio.addInputDevice(usb, true);
        audio.removeInputDevice(usb, true);
        // The device callbacks run only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        String log = InputVibrationTest.engine();
        assertTrue(log, log.contains("FeralSDLAudioManager.addAudioDevice(true, 9)"));
        assertTrue(log, log.contains("FeralSDLAudioManager.removeAudioDevice(true, 9)"));
    }

    @Test
    public void headsetAndMicrophoneReachNotifyExternalAudio() {
        AudioDeviceInfo headphones = device(AudioDeviceInfo.TYPE_WIRED_HEADSET, 7, true);
        // Both ends of the headset have the wired-headset type: one is an output and the other an
        // input.
        AudioDeviceInfo microphone = device(AudioDeviceInfo.TYPE_WIRED_HEADSET, 8, false);
        audio.addOutputDevice(headphones, true);
        audio.addInputDevice(microphone, true);
        shadowOf(Looper.getMainLooper()).idle();
        // A wired headset is an external output but not a recorded (Bluetooth) one.
        assertTrue(InputVibrationTest.engine().contains("FeralGameActivity.notifyExternalAudio(true, false, true)"));

        audio.removeOutputDevice(headphones, true);
        audio.removeInputDevice(microphone, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Once both devices are removed, all three flags drop back to false.
        assertTrue(InputVibrationTest.engine().contains("FeralGameActivity.notifyExternalAudio(false, false, false)"));
    }

    @Test
    public void audioFocusGrantedThenLost() {
        // The shadow grants the next focus request, and the grant reaches the engine at once,
        // without idling the looper.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        activity.audioDeviceDetector.requestAudioFocus();
        assertTrue(InputVibrationTest.engine().endsWith("FeralGameActivity.setAudioFocus(true)\n"));

        // The recorded request keeps the activity's listener, so calling it with AUDIOFOCUS_LOSS
        // acts as if the system took focus away.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(InputVibrationTest.engine().endsWith("FeralGameActivity.setAudioFocus(false)\n"));
    }

    @Test
    public void routingPicksTheWiredHeadsetWhenPluggedBluetoothWhenListedAndTheSpeakerOtherwise() {
        ServiceController<AudioDeviceChangeMonitoringService> controller = Robolectric.buildService(AudioDeviceChangeMonitoringService.class).create();
        AudioDeviceChangeMonitoringService service = controller.get();
        // Robolectric answers bindService for this component with this service's binder, so the
        // static start call connects to the same instance the test inspects.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, AudioDeviceChangeMonitoringService.class), service.onBind(null));
        AudioDeviceChangeMonitoringService.startAudioDeviceService();
        shadowOf(Looper.getMainLooper()).idle();
        // The native registration call shows that the bind completed.
        assertTrue(InputVibrationTest.engine().contains("AudioDeviceChangeMonitoringService.nativeSetAudioDeviceService()"));

        AudioManager manager = activity.getSystemService(AudioManager.class);
        // A plug broadcast with state 1 moves to communication mode with the speaker off. State 0
        // returns to normal mode with the speaker on.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, manager.getMode());
        assertFalse(manager.isSpeakerphoneOn());

        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioManager.MODE_NORMAL, manager.getMode());
        assertTrue(manager.isSpeakerphoneOn());

        // Bluetooth is taken only while the audio service lists a SCO headset, and then SCO audio starts.
        service.setActiveAudioDevice(4);
        // With no SCO device listed, asking for device 4 leaves the speaker on.
        assertTrue(manager.isSpeakerphoneOn());
        audio.setOutputDevices(Arrays.asList(device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 3, true)));
        // The same request, now with a SCO output listed, switches to communication mode and turns
        // the speaker off.
        service.setActiveAudioDevice(4);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, manager.getMode());
        assertFalse(manager.isSpeakerphoneOn());
        // The Bluetooth manager is a private field, so its state is read by reflection.
        // SCO_CONNECTING shows that SCO audio was started but is not yet reported as connected.
        PartyBluetoothManager bluetooth = ReflectionHelpers.getField(service, "mBluetoothManager");
        assertEquals(PartyBluetoothManager.State.SCO_CONNECTING, bluetooth.getState());
        controller.destroy();
    }
}
