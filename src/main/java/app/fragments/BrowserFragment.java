package app.fragments;

import app.fragment.WebFragment;

/** A page from outside the site, browsed inside the app. */
public class BrowserFragment extends WebFragment {
    public static final String TAG = BrowserFragment.class.getSimpleName();

    public static BrowserFragment create(String url) {
        return withUrl(new BrowserFragment(), url);
    }
}
