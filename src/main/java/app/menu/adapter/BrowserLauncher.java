package app.menu.adapter;

import androidx.fragment.app.FragmentManager;

import app.R;
import app.fragments.BrowserFragment;
import modolabs.kurogo.activity.ModuleActivity;

/** Shows a web page in a browser inside the app, on top of the page on screen. */
public class BrowserLauncher {
    public BrowserLauncher(final ModuleActivity activity, final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BrowserFragment fragment = BrowserFragment.create(url);
                FragmentManager fm = activity.getSupportFragmentManager();
                fm.beginTransaction().replace(R.id.content_frame, fragment, url).addToBackStack(url).commit();
                fm.executePendingTransactions();
                fragment.webView.loadUrl(url);
                activity.setCurrentFragment(fragment);
            }
        });
    }
}
