/*
 * Extends ModuleChromeClient so that video completion, video errors and hiding the custom view all
 * end fullscreen mode through the activity. Showing a custom view also places it, filling its
 * parent, in the activity's fullscreen container. Each handler runs the parent's logic first
 * (stopping video, storing the callback, toggling the action bar) and only then touches the
 * activity, which is reached through the inherited weak reference.
 */
package app.web;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

import modolabs.kurogo.activity.ModuleActivity;

public class FullscreenChromeClient extends ModuleChromeClient {

    /**
     * Gives this class its own log tag, because inherited code logs under ModuleChromeClient.TAG.
     */
    public static final String TAG2 = FullscreenChromeClient.class.getSimpleName();

    public FullscreenChromeClient(modolabs.kurogo.activity.ModuleActivity fullscreenActivity) {
        super(fullscreenActivity);
    }

    /**
     * Does nothing but log when the activity is gone.
     */
    public void resetVideoState() {
        if (null == activityRef || null == activityRef.get()) {
            Log.w(TAG2, "chrome client activity reference is null");
            return;
        }
        activityRef.get().exitFullscreen();
    }

    @Override public void onCompletion(MediaPlayer mediaPlayer) {
        super.onCompletion(mediaPlayer);

        resetVideoState();
    }

    @Override public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The parent's answer is kept and returned, so this override changes only the fullscreen
        // state.
        boolean result = super.onError(mediaPlayer, what, extra);

        resetVideoState();

        return result;
    }

    @Override public void onHideCustomView() {
        super.onHideCustomView();

        if (null == activityRef || null == activityRef.get()) {
            Log.w(TAG2, "chrome client activity reference is null");
            return;
        }
        activityRef.get().exitFullscreen();
    }

    @Override public void onShowCustomView(View view, CustomViewCallback callback) {
        // The parent runs first so the callback is stored and the action bar hidden before the
        // view is attached.
        super.onShowCustomView(view, callback);

        if (null != activityRef && null != activityRef.get()) {
            activityRef.get().getFullscreenContainer()
                .addView(view, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ));
        }
    }
}
