package app.fragment;

import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.url.ResolvedLink;

/** A page in the module activity's content frame. */
public abstract class BaseFragment extends Fragment {
    public WebView webView;
    /** The page this one was opened from; back navigation returns to it when the stack is empty. */
    public String referUrl;
    protected String title;

    /** Shows the link's page in this fragment; null shows the fragment's own page again. */
    public abstract void loadLink(ResolvedLink link);

    public void hideLoader() {
    }

    /** A null title keeps the one shown. */
    public void setTitle(String title) {
        if (title != null) {
            this.title = title;
            showTitle();
        }
    }

    protected void showTitle() {
        ActionBar actionBar = getActivity() instanceof AppCompatActivity
                ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
        if (actionBar != null && title != null && isResumed()) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showTitle();
    }

    public boolean isRefreshing() {
        return false;
    }

    public void stopRefreshing() {
    }
}
