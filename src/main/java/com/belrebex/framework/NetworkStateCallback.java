/*
 * Forwards connectivity changes to FeralGameActivity: onAvailable reports true and onLost reports
 * false, each after the superclass call. Which network changed is not passed on.
 */
package com.belrebex.framework;

import android.net.ConnectivityManager;
import android.net.Network;

public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {

    @Override
    public final void onAvailable(Network network) {
        super.onAvailable(network);
        FeralGameActivity.notifyNetworkChanged(true);
    }

    @Override
    public final void onLost(Network network) {
        super.onLost(network);
        FeralGameActivity.notifyNetworkChanged(false);
    }
}
