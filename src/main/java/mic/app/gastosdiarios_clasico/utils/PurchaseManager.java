package mic.app.gastosdiarios_clasico.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Licence state kept in the "store_values" preferences. "daily_expenses_license" is the licence
 * itself; it is set by a Play purchase, a licence found on the server or the licence app.
 */
public class PurchaseManager {

    private static final String TAG = "PURCHASE_MANAGER";

    private final Functions functions;
    private final SharedPreferences preferences;

    public PurchaseManager(Context context) {
        functions = new Functions(context);
        preferences = functions.getSharedPreferences();
    }

    // Start-up check: a licence granted only by the licence app ends when that app is removed.
    public void execute() {
        if (preferences.getBoolean("apk_license", false) && !functions.existPackageLicence()) {
            Log.i(TAG, "License app not found");
            setApkLicense(false);
            if (!preferences.getBoolean("in_app_license", false)) {
                setLicense(false);
                functions.setScreenPRO(false);
            }
        }
    }

    public boolean isLicensed() {
        return preferences.getBoolean("daily_expenses_license", false);
    }

    public void setLicense(boolean value) {
        preferences.edit().putBoolean("daily_expenses_license", value).apply();
    }

    public String getUserEmail() {
        return preferences.getString("user_email", "");
    }

    public void setUserEmail(String email) {
        preferences.edit().putString("user_email", email).apply();
    }

    public String getOrderId() {
        return preferences.getString("order_id", "");
    }

    public void setOrderId(String orderId) {
        preferences.edit().putString("order_id", orderId).apply();
    }

    public void setInAppLicense(boolean value) {
        preferences.edit().putBoolean("in_app_license", value).apply();
    }

    public void setBuyLicenseOnce(boolean value) {
        preferences.edit().putBoolean("buy_license_once", value).apply();
    }

    public void setStore(String store) {
        preferences.edit().putString("store", store).apply();
    }

    public void setSavedOnServer(boolean value) {
        preferences.edit().putBoolean("saved_on_server", value).apply();
    }

    public void setApkLicense(boolean value) {
        preferences.edit().putBoolean("apk_license", value).apply();
    }
}
