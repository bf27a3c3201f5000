/*
 * Base timer task for vibration. At construction it captures the channel's vibrator and decides
 * once whether amplitude control applies. lastRunTime is set by subclasses and read by
 * vibratePattern to time the next tick.
 */
package com.belrebex.framework;

import android.media.AudioAttributes;
import android.os.Vibrator;

import java.util.TimerTask;

public abstract class VibrationTask extends TimerTask
{

    public long lastRunTime;
    public final boolean amplitudeEnabled;

    public VibrationTask(VibratorController channel, AudioAttributes attributes)
    {
        this.channel = channel;
        this.attributes = attributes;
        this.vibrator = this.channel == null ? null : this.channel.vibrator;
        this.amplitudeEnabled = this.channel != null && this.channel.supportsAmplitude && !FeralVibration.forceNoAmplitude;
    }

    public final AudioAttributes attributes;
    public final VibratorController channel;
    public final Vibrator vibrator;

}
