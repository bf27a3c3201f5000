// Stand-in for the Play Billing library's ProductDetails (obfuscated w0.j_2): built from the id and type asked
// for; title and description are the id; no price (the stand-in has no catalogue), so a() is null.
package w0;

import java.util.List;

public final class j_2 {
    public final String c;
    public final String d;
    public final String e;
    public final String f;
    public final List subscriptionOffers;
    private final Offer oneTimeOffer;

    public j_2(String productId, String productType) {
        this.c = productId;
        this.d = productType;
        this.e = productId;
        this.f = productId;
        this.subscriptionOffers = null;
        this.oneTimeOffer = null;
    }

    /** The one-time purchase offer (ProductDetails.getOneTimePurchaseOfferDetails). */
    public Offer a() {
        return oneTimeOffer;
    }

    public String getPackageName() {
        return "";
    }

    /** Stand-in for ProductDetails.OneTimePurchaseOfferDetails: formatted price, micros, currency, token. */
    public static final class Offer {
        public String a;
        public long b;
        public String c;
        public String offerToken;
    }
}
