/*
 * Cancels every VibratorController it is given. Passed to Map.forEach, it receives each device id
 * and channel pair, and only the channel value is used.
 */
package com.belrebex.framework;

import java.util.function.BiConsumer;

/**
 * Stops each channel of a device id to VibratorController map.
 */
public final class VibratorStopper implements BiConsumer
{
    public VibratorStopper(int kind)
    {
        this.kind = kind;
    }

    public final int kind;

    @Override
    public final void accept(Object deviceId, Object channel)
    {
        ((VibratorController) channel).cancel();
    }
}
