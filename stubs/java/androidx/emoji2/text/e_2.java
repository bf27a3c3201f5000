// Stand-in for the Play Billing library's BillingClient.Builder (obfuscated androidx.emoji2.text.e_2).
package androidx.emoji2.text;

import android.content.Context;

import billing.BillingClientCore;
import billing.PurchasesUpdateListener;

public final class e_2 {
    public final Context context;
    public support.ParamsHolder a;
    public PurchasesUpdateListener c;

    public e_2(Context context) {
        this.context = context;
    }

    public BillingClientCore a() {
        if (c == null) {
            throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
        }
        return new BillingClientCore(c);
    }
}
