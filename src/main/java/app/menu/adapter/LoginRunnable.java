/*
 * Continues navigation after login. A ModuleActivity opens the page through
 * UrlRouter.openWithLoginCheck; any other activity starts a new module activity for the page
 * address and clears the pending-login flag.
 */
package app.menu.adapter;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import app.url.ResolvedLink;
import modolabs.kurogo.activity.ModuleActivity;

public final class LoginRunnable implements Runnable {
    public final AppCompatActivity activity;
    public final ResolvedLink page;

    public LoginRunnable(AppCompatActivity activity, ResolvedLink page) {
        this.activity = activity;
        this.page = page;
    }

    @Override
    public final void run() {
        AppCompatActivity current = this.activity;
        if (current instanceof ModuleActivity) {
            // The ModuleActivity branch leaves the pending-login flag untouched here.
            UrlRouter.openWithLoginCheck((ModuleActivity) current, this.page);
            return;
        }
        Log.w("LoginRunnable", "login creates new Module Activity");
        UrlRouter.startModuleActivity(this.activity, this.page.getAddress());
        UrlRouter.isLoginPending = false;
    }
}
