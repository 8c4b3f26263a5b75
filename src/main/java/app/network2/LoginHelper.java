package app.network2;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import app.fragment.LoginKeys;
import app.menu.adapter.UrlRouter;
import modolabs.kurogo.activity.ModuleActivity;

/** Handles the key a login return hands back for its authority. */
public class LoginHelper {
    /**
     * True when the return carries a key for an authority. The key is kept only on a device with
     * a secure lock, where opening it later asks for the device credential first.
     */
    public static boolean handleLoginReturn(boolean deviceSecure, ModuleActivity activity, Bundle args,
                                            SharedPreferences preferences) {
        String authority = args.getString("_kgologin_authority");
        String key = args.getString("_kgologin_key");
        if (TextUtils.isEmpty(authority) || TextUtils.isEmpty(key)) {
            return false;
        }
        // The page the login returns to is fetched anew, not taken from the cache.
        UrlRouter.setReturningFromLogin(true);
        if (deviceSecure) {
            preferences.edit().putString(LoginKeys.authorityKey(authority), key).apply();
        }
        return true;
    }
}
