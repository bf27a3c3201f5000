/*
 * Holds one device's vibration state: its vibrator, what that vibrator can do, the Timer its
 * vibration tasks run on and the task now playing. cancel clears the task and the Timer, then
 * stops the motor either through a task queued on that Timer or directly.
 */
package com.belrebex.framework;

import android.os.Vibrator;

import java.util.Timer;

/**
 * One vibration channel: a device's vibrator (device id 0 is the phone's own), the Timer its tasks run
 * on, created on first use, and the periodic task currently playing.
 */
public final class VibratorController
{
    public VibratorController(int deviceId, Vibrator vibrator)
    {
        this.deviceId = deviceId;
        this.vibrator = vibrator;
        // A null vibrator counts as having none, and amplitude support then also stays false.
        this.hasVibrator = vibrator != null && vibrator.hasVibrator();
        this.supportsAmplitude = this.hasVibrator && vibrator.hasAmplitudeControl();
    }

    public final int deviceId;
    public final Vibrator vibrator;
    public final boolean hasVibrator;
    public final boolean supportsAmplitude;
    /**
     * Null until first use, and reset to null by cancel so the next use builds a fresh Timer.
     */
    public Timer timer;
    public VibrationTask pendingTask;

    /**
     * Ends the pending task and the channel's Timer. The Timer is stopped from its own thread, after
     * the tick that may be running, so that tick cannot restart the motor once it is off.
     */
    public synchronized void cancel()
    {
        if (this.pendingTask != null) {
            this.pendingTask.cancel();
            this.pendingTask = null;
        }
        // The field is cleared before scheduling, so a caller starting a new vibration gets a new
        // Timer rather than the one being shut down.
        Timer t = this.timer;
        this.timer = null;
        if (t != null) {
            try {
                // A Timer runs its tasks one at a time on one thread, so a task with delay 0 runs
                // only after any tick in progress ends. On success the method returns without
                // touching the vibrator here.
                t.schedule(new TimerCancelTask(this, t), 0L);
                return;
            } catch (IllegalStateException e) {
                // The Timer is already dead (a task threw): stop the motor here.
            }
        }
        // Also reached when no Timer was ever created.
        this.vibrator.cancel();
    }
}
