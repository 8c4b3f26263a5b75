/*
 * Dialog button listener that passes its stored callback to UrlRouter.runCallback on any click,
 * ignoring which dialog or button fired.
 */
package app.menu.adapter;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;

public final class DismissOnClick implements DialogInterface.OnClickListener {
    public final Function0 callback;

    public DismissOnClick(Function0 callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        UrlRouter.runCallback(this.callback);
    }
}
