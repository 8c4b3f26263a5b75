package app.fragments;

import app.fragment.WebFragment;

/** A page from outside the site shown as a page of the app. */
public class PageFragment extends WebFragment {
    public static PageFragment create(String url) {
        return withUrl(new PageFragment(), url);
    }
}
