/*
 * Applied to each index of a waveform, it rescales the amplitudes in place. With scale 128, an
 * entry of 200 becomes 200*128/255 = 100 by integer division.
 */
package com.belrebex.framework;

import java.util.function.IntConsumer;

/**
 * Scales one entry of a waveform's amplitudes by scale/255, capped at 255.
 */
public final class AmplitudeScaleTask implements IntConsumer
{
    public AmplitudeScaleTask(int[] amplitudes, int scale)
    {
        this.amplitudes = amplitudes;
        this.scale = scale;
    }

    public final int[] amplitudes;
    public final int scale;

    @Override
    public final void accept(int i)
    {
        this.amplitudes[i] = Math.min(255, this.amplitudes[i] * this.scale / 255);
    }
}
