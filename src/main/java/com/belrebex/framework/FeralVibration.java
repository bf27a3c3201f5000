/*
 * Routes vibration requests from native code to per-device VibratorController channels. Id 0 is
 * the built-in vibrator; other ids are input devices whose controllers getChannel creates on
 * demand and keeps in channels. vibrate feeds a repeating ConstantAmplitudeTask that runs every
 * vibrationPeriod ms. vibratePattern splits a waveform so its first part plays now and the rest
 * lines up with the next tick. The static entry points act on the most recently constructed
 * instance and do nothing before one exists; channels and the lookup cache are guarded by
 * channelLock.
 */
package com.belrebex.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Vibrator;
import android.view.InputDevice;

import androidx.annotation.Keep;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;

public class FeralVibration
{
    public FeralVibration(FeralGameActivity activity)
    {
        // Each new instance replaces the static one that every static method uses.
        FeralVibration.instance = this;
        this.channels = new HashMap();
        this.channelLock = new Object();
        this.internalChannel = new VibratorController(0, (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE));
        this.enabled = true;
        AudioAttributes.Builder b = new AudioAttributes.Builder();
        // These attributes are handed to every task that vibrate and vibratePattern build.
        b.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
        b.setUsage(AudioAttributes.USAGE_GAME);
        this.audioAttributes = b.build();
    }

    public static FeralVibration instance;
    public final HashMap channels;
    public final Object channelLock;
    public final VibratorController internalChannel;
    /**
     * Milliseconds between timer ticks. WaveformVibrationTask also uses it as the most entries
     * played in one run.
     */
    public static int vibrationPeriod = 100;
    /**
     * Starts true, so amplitude control stays off until setForceNoAmplitude(false) is called.
     */
    public static boolean forceNoAmplitude = true;
    public static boolean shouldFallbackToInternalDevice;
    public boolean enabled;
    /**
     * Fast-path cache for getChannel. The value 0 means empty, because id 0 is answered before the
     * cache is read.
     */
    public int cachedDeviceId;
    public VibratorController cachedChannel;
    public final AudioAttributes audioAttributes;

    @SuppressLint("NewApi")
    @Keep
    public static boolean isAmplitudeSupported(int deviceId)
    {
        // getChannel may create and store a controller as a side effect of this query.
        VibratorController channel = FeralVibration.instance != null ? FeralVibration.instance.getChannel(deviceId) : null;
        return channel != null && channel.supportsAmplitude;
    }

    @Keep
    public static boolean isSupported(int deviceId)
    {
        VibratorController channel = FeralVibration.instance != null ? FeralVibration.instance.getChannel(deviceId) : null;
        return channel != null && channel.hasVibrator;
    }

    @Keep
    public static void setForceNoAmplitude(boolean noAmplitude) {
        FeralVibration.forceNoAmplitude = noAmplitude;
    }

    @Keep
    public static void setShouldFallbackToInternalDevice(boolean fallback) {
        FeralVibration.shouldFallbackToInternalDevice = fallback;
    }

    @Keep
    public static void setVibrationPeriod(int newPeriod) {
        // Zero or negative periods are ignored, and the previous value is kept.
        if (newPeriod > 0) {
            FeralVibration.vibrationPeriod = newPeriod;
        }
    }

    @Keep
    public static void stopAllVibration()
    {
        if (FeralVibration.instance == null) {
            return;
        }
        synchronized (FeralVibration.instance.channelLock) {
            FeralVibration.instance.channels.forEach(new VibratorStopper(0));
        }
        // The internal channel (id 0) is never in the map.
        FeralVibration.instance.internalChannel.cancel();
    }

    @Keep
    public static void stopVibrate(int deviceId)
    {
        if (FeralVibration.instance != null) {
            VibratorController controller = FeralVibration.instance.getChannel(deviceId);
            if (controller != null) {
                controller.cancel();
            }
        }
    }

    @Keep
    public static void vibrate(int amplitude, int deviceId)
    {
        if (FeralVibration.instance == null) {
            return;
        }

        final VibratorController channel = FeralVibration.instance.getChannel(deviceId);
        if (channel == null || !FeralVibration.instance.enabled) {
            return;
        }

        // A pending constant task is reused. A new one is built only when none is pending, since a
        // TimerTask can be scheduled only once.
        ConstantAmplitudeTask task = channel.pendingTask instanceof ConstantAmplitudeTask ? (ConstantAmplitudeTask)(channel.pendingTask) : null;
        if (task == null) {
            task = new ConstantAmplitudeTask(channel, FeralVibration.instance.audioAttributes);
            synchronized (task.lock) {
                if (amplitude > task.amplitude) {
                    task.amplitude = amplitude;
                }
            }

            // The period is read once, so the task keeps the period in force when it was scheduled
            // even if setVibrationPeriod changes it later.
            final long vibrationPeriodCache = FeralVibration.vibrationPeriod;
            if (channel.timer == null) {
                channel.timer = new Timer("FeralVibration");
            }
            // Fixed-delay repetition starting immediately, on a per-channel timer created lazily.
            channel.timer.schedule(task, 0L, vibrationPeriodCache);
            channel.pendingTask = task;
            return;
        }

        // Keep the strongest amplitude requested for the running task
        synchronized (task.lock) {
            // For example, vibrate(80) then vibrate(200) leaves the task at 200, and a later
            // vibrate(80) does not lower it.
            if (amplitude > task.amplitude) {
                task.amplitude = amplitude;
            }
        }
    }

    @Keep
    public static void vibratePattern(int[] patternAmplitudes, long[] patternTimings, int deviceId)
    {
        if (FeralVibration.instance == null) {
            return;
        }

        final VibratorController channel = FeralVibration.instance.getChannel(deviceId);
        if (channel == null || !FeralVibration.instance.enabled) {
            return;
        }

        // With no pending task the next tick is a whole period away.
        long delay = vibrationPeriod;

        final VibrationTask currentTask = channel.pendingTask instanceof VibrationTask ? (VibrationTask)(channel.pendingTask) : null;
        if (currentTask != null) {
            // Time left until the current task's next run. Period 100 and a last run 30 ms ago
            // give 70.
            delay = vibrationPeriod - (System.currentTimeMillis() - currentTask.lastRunTime);
        }

        // The delay in ms is used directly as an entry count. With delay 70 and 150 entries,
        // entries 0 to 69 play now and 80 wait. If delay is zero or negative, nothing is played.
        final int timeToNextTick = Math.min(patternTimings.length, (int)delay);
        if (timeToNextTick > 0) {
            final int[] currentPattern = Arrays.copyOfRange(patternAmplitudes, 0, timeToNextTick);
            final long[] currentTimings = Arrays.copyOfRange(patternTimings, 0, timeToNextTick);
            final WaveformVibrationTask timingTask = new WaveformVibrationTask(channel, FeralVibration.instance.audioAttributes, currentPattern, currentTimings);
            if (channel.timer == null) {
                channel.timer = new Timer("FeralVibration");
            }
            channel.timer.schedule(timingTask, 0L);

            if ((patternTimings.length - timeToNextTick) > 0) {
                final int[] nextIterPattern = Arrays.copyOfRange(patternAmplitudes, timeToNextTick, patternAmplitudes.length);
                final long[] nextIterTimings = Arrays.copyOfRange(patternTimings, timeToNextTick, patternTimings.length);
                final WaveformVibrationTask schedTimingTask = new WaveformVibrationTask(channel, FeralVibration.instance.audioAttributes, nextIterPattern, nextIterTimings);

                final long vibrationPeriodCache = FeralVibration.vibrationPeriod;
                if (channel.timer == null) {
                    channel.timer = new Timer("FeralVibration");
                }
                // The rest starts at the next tick and repeats every period. Each run consumes up
                // to a period's worth of entries, and the task cancels itself once the remainder
                // fits.
                channel.timer.schedule(schedTimingTask, delay, vibrationPeriodCache);
            }
        }
    }

    public final VibratorController getChannel(int deviceId)
    {
        // Id 0 skips both the lock and the cache.
        if (deviceId == 0) {
            return this.internalChannel;
        }

        synchronized (this.channelLock) {
            // Fast path from the cache. cachedChannel may hold the internal channel or null here,
            // as set below.
            if (deviceId == this.cachedDeviceId) {
                return this.cachedChannel;
            }

            VibratorController channel = this.channels.containsKey(deviceId) ? (VibratorController)this.channels.get(deviceId) : null;
            if (channel != null) {
                this.cachedChannel = channel;
                this.cachedDeviceId = deviceId;
            } else {
                final InputDevice device = InputDevice.getDevice(deviceId);
                // A controller is made for any device the system still knows, with or without a
                // vibrator, and stored so later lookups reuse it.
                channel = device != null ? new VibratorController(deviceId, device.getVibrator()) : null;
                if (channel != null) {
                    this.channels.put(deviceId, channel);
                    this.cachedChannel = channel;
                    this.cachedDeviceId = deviceId;
                }
            }

            // This only changes the cache. This call still returns the device's own controller,
            // but later calls for the same id hit the fast path and get the internal channel or
            // null instead.
            if (this.cachedChannel == null || !this.cachedChannel.hasVibrator) {
                if (FeralVibration.shouldFallbackToInternalDevice) {
                    this.cachedChannel = this.internalChannel;
                } else {
                    this.cachedChannel = null;
                }
            }

            return channel;
        }
    }
}
