package base;

/**
 * Base of the project's billing client wrapper (PurchaseQueryHelper).
 */
public abstract class BillingClientWrapper {
}
