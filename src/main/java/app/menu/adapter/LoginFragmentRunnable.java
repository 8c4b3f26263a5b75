/*
 * Shows a login page in place of the current content. It clears the pending-login flag and asks
 * LoginUrlChecker for a login URL for the page. When one exists, it replaces the content frame
 * with a LinkOpener fragment carrying that URL, tagged with the page address and put on the back
 * stack. The transaction runs at once and the action bar is shown again.
 */
package app.menu.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.R;
import app.util.LoginUrlChecker;
import app.fragment.LinkOpener;
import app.url.ResolvedLink;
import modolabs.kurogo.activity.ModuleActivity;

public final class LoginFragmentRunnable implements Runnable {
    public final ModuleActivity activity;
    public final FragmentManager fragmentManager;
    public final ResolvedLink page;

    public LoginFragmentRunnable(ModuleActivity moduleActivity, ResolvedLink resolvedLink, FragmentManager fragmentManager) {
        this.activity = moduleActivity;
        this.page = resolvedLink;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public final void run() {
        // Cleared before the lookup, so the flag is reset even when no login URL is found and
        // nothing is shown.
        UrlRouter.isLoginPending = false;
        String loginUrl = LoginUrlChecker.getLoginUrl(this.activity, this.page);
        if (loginUrl != null) {
            FragmentTransaction transaction = this.fragmentManager.beginTransaction();
            Fragment fragment = new LinkOpener();
            Bundle bundle = new Bundle();
            bundle.putString("url", loginUrl);
            fragment.setArguments(bundle);
            // The fragment tag is the page address, while the back-stack entry below is named by
            // the page URL.
            transaction.replace(R.id.content_frame, fragment, this.page.getAddress());
            String url = this.page.getUrl();
            if (transaction.isAddToBackStackAllowed()) {
                // add the transaction to the back stack under the page URL
                transaction.addToBackStack(url);
                transaction.commitAllowingStateLoss();
                // Runs the commit synchronously, so the login fragment is in place before the
                // action bar is shown.
                this.fragmentManager.executePendingTransactions();
                if (this.activity.getSupportActionBar() != null) {
                    this.activity.getSupportActionBar().show();
                }
            } else {
                throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
            }
        }
    }
}
