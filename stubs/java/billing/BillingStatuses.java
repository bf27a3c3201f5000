// Stand-in for the Play Billing library's table of shared BillingResult values.
package billing;

public final class BillingStatuses {
    public static final BillingStatus OK = new BillingStatus(0, "");
    public static final BillingStatus USER_CANCELED = new BillingStatus(1, "User canceled.");
    public static final BillingStatus NOT_CONNECTED = new BillingStatus(-1, "Service not connected.");
    public static final BillingStatus INVALID_PRODUCT_TYPE = new BillingStatus(5, "Invalid product type.");
    public static final BillingStatus ITEM_NOT_OWNED = new BillingStatus(8, "Item not owned.");
}
