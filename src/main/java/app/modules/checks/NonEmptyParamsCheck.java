/*
 * True only for a non-null push message with at least one data entry.
 */
package app.modules.checks;

import com.google.firebase.messaging.RemoteMessage;

public class NonEmptyParamsCheck {
    public static boolean hasParams(RemoteMessage message) {
        if (message != null) {
            return !message.getData().isEmpty();
        }
        return false;
    }
}
