// Stand-in for the Play Billing library's AccountIdentifiers.
package com.android.billingclient.api;

public final class AccountIdentifiers {
    public final String obfuscatedAccountId;

    public AccountIdentifiers(String obfuscatedAccountId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
    }
}
