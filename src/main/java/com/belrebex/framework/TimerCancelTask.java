/*
 * Timer task that cancels its given timer, dropping every task scheduled on it, and then stops the
 * channel's vibrator.
 */
package com.belrebex.framework;

import java.util.Timer;

public final class TimerCancelTask extends VibrationTask
{
    public TimerCancelTask(VibratorController channel, Timer timer)
    {
        super(channel, null);
        this.timer = timer;
    }

    public final Timer timer;

    @Override
    public final void run()
    {
        this.timer.cancel();
        this.vibrator.cancel();
    }
}
