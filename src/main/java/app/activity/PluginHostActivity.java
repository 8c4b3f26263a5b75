package app.activity;

import app.base.BaseActivity;

/**
 * An activity plugin: a screen the app starts for links to the plugin, which hands a URL back to
 * the app through ActivityPlugin.finishWithUrl.
 */
public class PluginHostActivity extends BaseActivity {
}
