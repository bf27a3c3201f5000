/*
 * run takes the current amplitude and resets it to 0 in one step under lock, so a request made
 * during a tick counts toward the next tick. For example, a taken amplitude of 300 plays at 255
 * for vibrationPeriod milliseconds. Without amplitude control the device's default strength is
 * used.
 */
package com.belrebex.framework;

import android.media.AudioAttributes;
import android.os.VibrationEffect;

/**
 * Runs once per vibrationPeriod and plays the strongest amplitude requested since the last tick for
 * one period. With no request since then the motor is switched off and the task stays scheduled;
 * only VibratorController.cancel ends it.
 */
public final class ConstantAmplitudeTask extends VibrationTask
{
    public ConstantAmplitudeTask(VibratorController channel, AudioAttributes attributes)
    {
        super(channel, attributes);
    }

    public final Object lock = new Object();
    public int amplitude;
    public int scale;

    @Override
    public final void run()
    {
        // The time is stamped on every tick, including ticks that switch the motor off.
        this.lastRunTime = System.currentTimeMillis();
        synchronized (this.lock) {
            this.scale = this.amplitude;
            this.amplitude = 0;
        }
        if (this.scale <= 0) {
            this.vibrator.cancel();
            return;
        }
        this.vibrator.vibrate(VibrationEffect.createOneShot(FeralVibration.vibrationPeriod, this.amplitudeEnabled ? Math.min(this.scale, 255) : VibrationEffect.DEFAULT_AMPLITUDE), this.attributes);
    }
}
