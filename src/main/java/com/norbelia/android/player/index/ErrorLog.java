/*
 * Plain record of one error report: the error text plus time, device model, OS, app and API
 * versions, device code and an mdm code, all public fields set directly by callers.
 */
package com.norbelia.android.player.index;

public final class ErrorLog {

    public ErrorLog() {
    }

    @Override
    public final String toString() {
        // Labels each field with a short key, so mdl is model, osv the OS version, appv the app
        // version, dc the device code and apil the API level.
        return "ErrorLog [time=" + time + ", mdl=" + model + ", osv=" + osVersion + ", appv=" + appVersion
                + ", error=" + error + ", dc=" + deviceCode + ", mdm=" + mdmCode + ", apil=" + apiLevel + "]";
    }

    public long time;
    public String model;
    public String osVersion;
    public String appVersion;
    public String error;
    public String deviceCode;
    public int mdmCode;
    public String apiLevel;

}
