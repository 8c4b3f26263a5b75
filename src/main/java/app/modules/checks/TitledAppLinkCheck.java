/*
 * Accepts a push message only when it comes from the application's own sender ID and its data has
 * a non-empty "title"; a null message or any other sender gives false.
 */
package app.modules.checks;

import com.google.firebase.messaging.RemoteMessage;

import android.text.TextUtils;

import java.util.Map;

import modolabs.kurogo.application.KurogoApplication;

public class TitledAppLinkCheck {
    public static boolean isTitledAppLink(RemoteMessage message) {
        if (message != null) {
            String from = message.getFrom();
            Map<String, String> data = message.getData();
            // Only messages from the app's own sender count
            if (KurogoApplication.getSenderId().equals(from)) {
                return !TextUtils.isEmpty(data.get("title"));
            }
        }
        return false;
    }
}
