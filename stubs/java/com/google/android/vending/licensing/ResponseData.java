// Stand-in for the Google Play Licensing library's (LVL, not served by a public registry)
// ResponseData: the fields of a licence response's signed data,
// "code|nonce|package|versionCode|userId|timestamp[:extra]".
package com.google.android.vending.licensing;

public final class ResponseData {
    public int responseCode;
    public int nonce;
    public String packageName;
    public String versionCode;
    public String userId;
    public long timestamp;
    public String extra;

    /** Fewer than six fields or a field that is not a number throws IllegalArgumentException. */
    public static ResponseData parse(String signedData) {
        int colon = signedData.indexOf(':');
        String[] fields = (colon < 0 ? signedData : signedData.substring(0, colon)).split("\\|", -1);
        if (fields.length < 6) {
            throw new IllegalArgumentException("Wrong number of fields: " + fields.length);
        }
        ResponseData data = new ResponseData();
        data.extra = colon < 0 ? "" : signedData.substring(colon + 1);
        data.responseCode = Integer.parseInt(fields[0]);
        data.nonce = Integer.parseInt(fields[1]);
        data.packageName = fields[2];
        data.versionCode = fields[3];
        data.userId = fields[4];
        data.timestamp = Long.parseLong(fields[5]);
        return data;
    }
}
