/*
 * Below Build.VERSION_CODES.M every push message fails; from M upward the answer comes from
 * TitledAppLinkCheck.
 */
package app.modules.checks;

import com.google.firebase.messaging.RemoteMessage;

import android.os.Build;

public class SdkGatedCheck {
    public static boolean passesSdkCheck(RemoteMessage message) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        return TitledAppLinkCheck.isTitledAppLink(message);
    }
}
