/*
 * Tracks which attached input devices count as gamepads, mice or keyboards and reports changes to
 * native code and to the activity listeners. InputManager callbacks drive it. A new device is only
 * queued in pendingAddIds and handed to a delayed executor 250 ms later. A changed device is
 * reconciled by syncDevices, reclassified by classifyDevice, and then moved between the three id
 * lists. A removed device is taken off every list. The lists are guarded by the static deviceLock,
 * and all three callbacks return at once unless nativeInitialise succeeded. Removing a gamepad
 * also tears down its vibration channel in FeralVibration.
 */
package com.belrebex.framework;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;

import androidx.annotation.Keep;

import com.google.android.gms.common.annotation.KeepName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

// The FeralInputDeviceDetector handles querying the InputManager to tell us what kinds of input devices
// are attached
@KeepName
public class FeralInputDeviceDetector implements InputManager.InputDeviceListener
{
    public final InputManager inputManager;
    public boolean started;
    public final FeralGameActivity activity;
    /**
     * Ids known to be connected. syncDevices rebuilds it from the system list, and
     * onInputDeviceRemoved ignores any id not in it.
     */
    public final ArrayList connectedDeviceIds;
    public final ArrayList mouseIds;
    public final ArrayList keyboardIds;
    public final ArrayList gamepadIds;
    /**
     * Static, so there is one lock for all detectors. Synchronized blocks are reentrant, which
     * lets onInputDeviceChanged call syncDevices, and syncDevices call onInputDeviceAdded, while
     * already holding it.
     */
    public static final Object deviceLock = new Object();
    public final TaskExecutor delayedExecutor;
    /**
     * Ids whose add callback arrived but whose delayed handling is still outstanding. Change
     * callbacks for them are ignored, and a remove callback just drops them from here.
     */
    public final ArrayList pendingAddIds;
    public final boolean nativeReady;
    /**
     * Device names whose class is fixed regardless of their reported sources, using
     * classifyDevice's codes. A listed name skips every source check.
     */
    public final HashMap deviceTypes;
    public FeralVibration vibration;
    /**
     * When true, setTrackingEnable can never turn tracking on.
     */
    public boolean trackingDisabled = false;
    public boolean trackingEnabled;
    /**
     * Told when the first mouse appears and when the last one goes. keyboardListener below is told
     * about every keyboard added or removed.
     */
    public FeralGameActivity mouseListener;
    public FeralGameActivity keyboardListener;

    public FeralInputDeviceDetector(FeralGameActivity activity)
    {
        this.activity = activity;
        this.inputManager = (InputManager)this.activity.getSystemService(Context.INPUT_SERVICE);
        this.connectedDeviceIds = new ArrayList();
        this.mouseIds = new ArrayList();
        this.keyboardIds = new ArrayList();
        this.gamepadIds = new ArrayList();
        this.delayedExecutor = new TaskExecutor(Executors.newSingleThreadScheduledExecutor());
        this.pendingAddIds = new ArrayList();
        this.deviceTypes = new HashMap();
        this.deviceTypes.put("uinput-fpc", 0);
        this.deviceTypes.put("qbt_key_input", 0);
        this.deviceTypes.put("hid-over-i2c 04F3:31A8 P11 Pro Gen2 TouchPad Touchpad", 0);
        this.deviceTypes.put("uinput-goodixfp", 0);
        this.deviceTypes.put("Microsoft Microsoft\u00ae SideWinder\u2122 X3 Mouse Consumer Control", 2);
        this.deviceTypes.put("Microsoft Microsoft\u00ae SideWinder\u2122 X3 Mouse", 2);
        this.deviceTypes.put("OPPO Smart Touchpad", 0);
        this.deviceTypes.put("Razer Razer Abyssus V2 Keyboard", 2);
        this.deviceTypes.put("Razer Razer Abyssus V2", 2);
        this.started = false;
        this.trackingEnabled = true;
        // If native initialisation fails, nativeReady stays false and the three InputManager
        // callbacks ignore every device.
        this.nativeReady = nativeInitialise();
    }

    @Keep
    public void setTrackingEnable(boolean enable) {
        // Tracking ends up on only if it was asked for, native code is ready and tracking is not
        // disabled. For example, enable true with trackingDisabled true still stores false.
        this.trackingEnabled = enable && this.nativeReady && !this.trackingDisabled;
        if (this.nativeReady) {
            // The follow-up action runs on the UI thread and is skipped entirely when native init
            // failed.
            this.activity.runOnUiThread(new DeferredActionRunnable(this, 1));
        }
    }

    @Keep
    public boolean isMouseConnected()
    {
        return !this.mouseIds.isEmpty();
    }

    @Keep
    public boolean isKeyboardConnected()
    {
        return !this.keyboardIds.isEmpty();
    }

    @Keep
    public boolean isGamepadConnected()
    {
        return !this.gamepadIds.isEmpty();
    }

    public final void addGamepad(int id) {
        InputDevice device = inputManager.getInputDevice(id);
        // Ignores ids already tracked and ids the system no longer knows, so a repeat call sends
        // no second native notification.
        if (!this.gamepadIds.contains(id) && device != null) {
            this.gamepadIds.add(id);
            // Type tag "g". Gamepads are the only kind whose motion ranges are passed to native
            // code.
            nativeInputDeviceAdded(id, "g", device.getName(), device.getVendorId(), device.getProductId(), device.getKeyboardType(), device.getMotionRanges().toArray(new InputDevice.MotionRange[0]));
        }
    }

    public final void removeGamepad(int id) {
        // indexOf boxes the id, and remove(int) then removes by position. Calling remove(id)
        // directly with an int would remove by position instead of by value.
        int index = this.gamepadIds.indexOf(id);
        if (index >= 0) {
            this.gamepadIds.remove(index);
            if (this.vibration != null) {
                FeralVibration vibration = this.vibration;
                // Clear the fast-path cache first so getChannel cannot hand back the controller
                // being cancelled below.
                if (vibration.cachedDeviceId == id) {
                    vibration.cachedDeviceId = 0;
                    vibration.cachedChannel = null;
                }
                synchronized (vibration.channelLock) {
                    // Dropping the controller from the map means a later vibrate for this id
                    // builds a new one in getChannel.
                    VibratorController channel = (VibratorController) vibration.channels.remove(id);
                    if (channel != null) {
                        channel.cancel();
                    }
                }
            }
            nativeInputDeviceRemoved(id);
        }
    }

    public final void addMouse(int id) {
        InputDevice device = inputManager.getInputDevice(id);
        if (!this.mouseIds.contains(id) && device != null) {
            this.mouseIds.add(id);
            // size() == 1 means this is the first mouse, so the listener hears about the change
            // from none to some, not about each extra mouse.
            if (mouseListener != null && mouseIds.size() == 1) {
                mouseListener.onMouseConnected();
            }
            // The keyboard-type slot carries 0 when the device reports the full mouse source and 1
            // otherwise, for example a device with only the relative-mouse source.
            nativeInputDeviceAdded(id, "m", device.getName(), device.getVendorId(), device.getProductId(), (device.getSources() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE ? 0 : 1, null);
        }
    }

    public final void removeMouse(int id) {
        int index = this.mouseIds.indexOf(id);
        if (index >= 0) {
            this.mouseIds.remove(index);
            // Mirrors addMouse: only the change to no mice is reported.
            if (mouseListener != null && mouseIds.isEmpty()) {
                mouseListener.onMouseDisconnected();
            }
        }
    }

    public final void addKeyboard(int id) {
        InputDevice device = inputManager.getInputDevice(id);
        if (!this.keyboardIds.contains(id) && device != null) {
            this.keyboardIds.add(id);
            // Unlike mice, the listener is told about every keyboard added.
            if (keyboardListener != null) {
                keyboardListener.onKeyboardConnected();
            }
            nativeInputDeviceAdded(id, "k", device.getName(), device.getVendorId(), device.getProductId(), device.getKeyboardType(), null);
        }
    }

    public final void syncDevices() {
        synchronized (deviceLock)
        {
            final int[] newDeviceIds = inputManager.getInputDeviceIds();
            // Starts from the last known ids and crosses out the ones still present, so whatever
            // is left at the end has disappeared.
            ArrayList toRemove = new ArrayList(connectedDeviceIds);
            connectedDeviceIds.clear();

            // Add any new devices we're not aware of, and put any existing ones in the actual devices list
            for (final int deviceId : newDeviceIds) {
                final InputDevice info = inputManager.getInputDevice(deviceId);
                // Ignore devices without a vendor id
                if (info != null && info.getVendorId() == 0x0000) {
                    continue;
                }

                // Marking with -1 instead of removing keeps the other entries' indices stable. Old
                // [5, 7] with current [7, 9] leaves toRemove [5, -1] and connected [7]; 9 is
                // queued as new and 5 is reported removed.
                int existingIndex = toRemove.indexOf(deviceId);
                if (existingIndex < 0) {
                    // Unknown ids go through the normal add path, which only queues them in
                    // pendingAddIds. They are not put into connectedDeviceIds here.
                    onInputDeviceAdded(deviceId);
                    continue;
                }

                // Exists - remove from the old list
                toRemove.set(existingIndex, -1);
                connectedDeviceIds.add(deviceId);
            }

            // Anything left in toRemove is devices that are no longer connected
            for (final Integer deviceId : (ArrayList<Integer>) toRemove) {
                if (deviceId >= 0) {
                    nativeInputDeviceRemoved(deviceId);
                }
            }
        }
    }

    // Returns 0 for ignored devices, 1 for gamepads, 2 for mice and 3 for keyboards
    public final int classifyDevice(int id) {
        int result = 0;
        InputDevice di = inputManager.getInputDevice(id);
        if (di == null || 0x0000 == di.getVendorId()) {
            return result;
        }

        int rawSources = di.getSources();
        // The name table wins over any source bits, so a listed device keeps its fixed class even
        // if it reports gamepad sources.
        if (deviceTypes.containsKey(di.getName())) {
            result = (Integer)deviceTypes.get(di.getName());
        } else {
            // A mouse needs all bits of either mouse source and neither the full gamepad source
            // nor the touchscreen source. A touchscreen that also reports a mouse source is
            // therefore not a mouse.
            boolean mouseSources = ((rawSources & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE || (rawSources & InputDevice.SOURCE_MOUSE_RELATIVE) == InputDevice.SOURCE_MOUSE_RELATIVE) && (rawSources & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD && (rawSources & InputDevice.SOURCE_TOUCHSCREEN) != InputDevice.SOURCE_TOUCHSCREEN;
            if (mouseSources) {
                result = 2;
            } else {
                int sources = di.getSources();
                int keyboardType = di.getKeyboardType();
                boolean keyboardSources = (sources & InputDevice.SOURCE_KEYBOARD) != 0 && (sources & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD && (sources & InputDevice.SOURCE_TOUCHSCREEN) != InputDevice.SOURCE_TOUCHSCREEN;
                // A keyboard needs any keyboard source bit, no gamepad or touchscreen source, and
                // keyboard type 4, 3 or alphabetic. A device with the gamepad source fails here
                // and reaches the gamepad test.
                if (keyboardSources && (keyboardType == 4 || keyboardType == 3 || keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC)) {
                    result = 3;
                } else {
                    sources = di.getSources();
                    keyboardType = di.getKeyboardType();
                    // A gamepad needs the full gamepad source, a joystick class bit and a keyboard
                    // type other than 4 or 3. Anything failing every test stays 0.
                    if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD && (sources & InputDevice.SOURCE_CLASS_JOYSTICK) != 0 && !(keyboardType == 4 || keyboardType == 3)) {
                        result = 1;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public final void onInputDeviceAdded(int deviceId) {
        if (!this.nativeReady) {
            return;
        }

        synchronized (deviceLock) {
            // The id waits here for the runnable scheduled 250 ms later on the single background
            // thread. Change or remove callbacks arriving in between see the pending entry. With a
            // null executor the id is queued but nothing is scheduled.
            this.pendingAddIds.add(deviceId);
            ScheduledExecutorService executor = (ScheduledExecutorService) delayedExecutor.executor;
            if (executor != null) {
                executor.schedule(new UiActionRunnable(this, deviceId, 2), 250L, TimeUnit.MILLISECONDS);
            }
        }
    }

    @Override
    public final void onInputDeviceChanged(int deviceId) {
        if (!this.nativeReady) {
            return;
        }
        synchronized (deviceLock) {
            // A device still waiting for its delayed add is not reclassified yet.
            if (pendingAddIds.contains(deviceId)) {
                return;
            }

            // Reconcile the connected ids first, then reclassify. Each of the three lists is then
            // joined or left according to the new class, so a device that changes class moves
            // between lists.
            this.syncDevices();
            int newType = classifyDevice(deviceId);
            if (newType == 1) {
                addGamepad(deviceId);
            } else {
                removeGamepad(deviceId);
            }

            if(newType == 2) {
                addMouse(deviceId);
            } else {
                removeMouse(deviceId);
            }

            if (newType == 3) {
                addKeyboard(deviceId);
            } else {
                // Keyboard removal is written inline here and notifies on every keyboard removed,
                // matching addKeyboard.
                int index = keyboardIds.indexOf(deviceId);
                if (index >= 0) {
                    keyboardIds.remove(index);
                    if (keyboardListener != null) {
                        keyboardListener.onKeyboardDisconnected();
                    }
                }
            }
        }
    }

    @Override
    public final void onInputDeviceRemoved(int deviceId) {
        if (!this.nativeReady) {
            return;
        }
        synchronized (deviceLock) {
            final int pendingIndex = pendingAddIds.indexOf(deviceId);
            // A device removed before its delayed add ran is just dropped from the queue, and the
            // lists are not touched.
            if (pendingIndex >= 0) {
                pendingAddIds.remove(pendingIndex);
                return;
            }

            final int connectedIndex = connectedDeviceIds.indexOf(deviceId);
            // Ids outside connectedDeviceIds are ignored, including vendor-id-0 devices that
            // syncDevices leaves out.
            if (connectedIndex < 0) {
                return;
            }
            connectedDeviceIds.remove(connectedIndex);

            // The id is cleared from every list, since each step is a no-op when the id is absent
            // from that list.
            removeMouse(deviceId);
            int keyboardIndex = keyboardIds.indexOf(deviceId);
            if (keyboardIndex >= 0) {
                keyboardIds.remove(keyboardIndex);
                if (keyboardListener != null) {
                    keyboardListener.onKeyboardDisconnected();
                }
            }
            removeGamepad(deviceId);
        }
    }

    private static native boolean nativeInitialise();
    private static native void nativeInputDeviceAdded(int deviceId, String deviceType, String deviceName, int vendorId, int productId, int keyboardType, InputDevice.MotionRange[] motionRanges);
    private static native void nativeInputDeviceRemoved(int deviceId);
}
