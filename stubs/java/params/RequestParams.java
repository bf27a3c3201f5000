// Stand-in for the Play Billing library's AcknowledgePurchaseParams (kind 4) and ConsumeParams (kind 5): a purchase token.
package params;

public final class RequestParams {
    public final int kind;
    /**
     * An unset token stays null here, whereas the library's builders throw on build.
     */
    public String token;

    public RequestParams(int kind) {
        this.kind = kind;
    }
}
