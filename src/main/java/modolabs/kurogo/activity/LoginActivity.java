package modolabs.kurogo.activity;

import app.base.BaseActivity;

/** The app's login screens. */
public abstract class LoginActivity extends BaseActivity {
    /** A module activity started with this extra switches to the site its URL names. */
    public static final String SITE_SWITCH_EXTRA = "siteSwitch";
}
