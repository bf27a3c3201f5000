/*
 * Outcome codes held in node status; classifyError maps HTTP failures onto them.
 */
package app.drive;

public enum ResultCode
{
    Success,
    GenericError,
    ServerError,
    AuthPermissions,
    RateLimited,
    Missing
}
