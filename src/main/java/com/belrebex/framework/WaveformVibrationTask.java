/*
 * Timer task that plays a waveform in slices. Each run plays at most vibrationPeriod timing and
 * amplitude entries and keeps the rest for the next run. It may scale amplitudes by the pending
 * constant-amplitude task's scale.
 */
package com.belrebex.framework;

import android.media.AudioAttributes;
import android.os.VibrationEffect;

import java.util.Arrays;
import java.util.stream.IntStream;

public final class WaveformVibrationTask extends VibrationTask
{
    public WaveformVibrationTask(VibratorController channel, AudioAttributes attributes, int[] amplitudes, long[] timings)
    {
        super(channel, attributes);
        this.amplitudes = amplitudes;
        this.timings = timings;
    }

    public int[] amplitudes;
    public long[] timings;
    public final Object lock = new Object();

    @Override
    public final void run()
    {
        synchronized (this.lock) {
            this.lastRunTime = System.currentTimeMillis();
        }

        long[] runningTimings = this.timings;
        int[] runningAmplitudes = this.amplitudes;
        // With period 100 and 250 entries, the runs play 100, then 100, then the last 50. The
        // third run finds 50 not above 100, plays them all and cancels itself, which stops a
        // repeating schedule.
        if (this.timings.length > FeralVibration.vibrationPeriod) {
            runningTimings = Arrays.copyOfRange(this.timings, 0, FeralVibration.vibrationPeriod);
            runningAmplitudes = Arrays.copyOfRange(this.amplitudes, 0, FeralVibration.vibrationPeriod);
            this.timings = Arrays.copyOfRange(this.timings, FeralVibration.vibrationPeriod, this.timings.length);
            this.amplitudes = Arrays.copyOfRange(this.amplitudes, FeralVibration.vibrationPeriod, this.amplitudes.length);
        } else {
            this.cancel();
        }

        // The flag is read again so a later setForceNoAmplitude(true) also stops scaling in tasks
        // already built.
        if (this.amplitudeEnabled && !FeralVibration.forceNoAmplitude) {
            ConstantAmplitudeTask task = this.channel.pendingTask instanceof ConstantAmplitudeTask ? (ConstantAmplitudeTask)(this.channel.pendingTask) : null;
            int scale = task != null ? task.scale : 0;
            if (scale != 0) {
                IntStream.range(0, runningAmplitudes.length).parallel().forEach(new AmplitudeScaleTask(runningAmplitudes, scale));
            }
        }
        this.vibrator.vibrate(VibrationEffect.createWaveform(runningTimings, runningAmplitudes, -1));
    }
}
