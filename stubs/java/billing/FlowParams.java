// Stand-in for the Play Billing library's BillingFlowParams.
package billing;

import java.util.List;

public final class FlowParams {
    public boolean hasPackageName;
    public String obfuscatedAccountId;
    public support.ParamsHolder updateParams;
    public List extras;
    public List productParamsList;
}
