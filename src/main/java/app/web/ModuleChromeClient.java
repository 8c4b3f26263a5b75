/*
 * Handles browser-side events for the app's WebViews: console logging, popup windows, geolocation
 * prompts, fullscreen custom views with HTML5 video, page titles and file uploads. An upload spans
 * several steps: onShowFileChooser stores the WebView's callback in a static field and may route
 * through camera permission dialogs whose outcome reaches permissionCallback; openFileChooser
 * starts a chooser for FILE_CHOOSER_REQUEST; and handleChooserResult, given the chooser's result
 * code and Intent, delivers a Uri and clears the static state. The activity is held through a weak
 * reference, so handlers check it before use. configureWebView is a static helper that popup
 * windows also use, and it resets the capture URIs.
 */
package app.web;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import app.StringResources;
import app.config.AppConfig;
import app.menu.adapter.UrlRouter;
import app.util.DialogUtils;
import app.util.FileUtils;
import app.util.PermissionChecker;
import app.util.PermissionUtils.PermissionListener;
import app.util.StreamUtils;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import modolabs.kurogo.activity.ModuleActivity;
import modolabs.kurogo.webview.KgouiWebView;

public class ModuleChromeClient extends WebChromeClient
    implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public static final String TAG = ModuleChromeClient.class.getSimpleName();

    /**
     * Static, so shared by every instance; handleChooserResult delivers it on cancel when it is
     * non-null, and configureWebView sets it back to null.
     */
    public static Uri lastCaptureUri;
    /**
     * Output location given to image capture apps by openFileChooser; handleChooserResult falls
     * back to it when an OK result has no data Uri, then clears it.
     */
    public static Uri cameraImageUri;

    /**
     * Weak, so this client does not keep a destroyed activity alive; get() may return null at any
     * point.
     */
    public final WeakReference<ModuleActivity> activityRef;
    /**
     * Set by onShowCustomView and told by onHideCustomView that the custom view is gone.
     */
    public CustomViewCallback customViewCallback;

    /**
     * Static, so only one upload can be pending across all clients; a new chooser replaces the
     * previous callback.
     */
    public static ValueCallback<Uri[]> filePathCallback;

    /**
     * Null when no fullscreen VideoView is playing; weak so the view can be collected.
     */
    public WeakReference<VideoView> videoView;

    //////////////////////////////////////////////////
    // Methods

    public ModuleChromeClient(ModuleActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Safe to call twice: the first call clears the reference, so the second call does nothing.
     */
    public final void stopVideo() {
        if (null != videoView && null != videoView.get()) {
            videoView.get().stopPlayback();
        }
        videoView = null;
    }

    /**
     * WebView only shows this widget when a webpage uses HTML5 video.
     * @return the progress view, in this case an indeterminate progress bar.
     */
    @Override public View getVideoLoadingProgressView() {
        ModuleActivity activity = activityRef.get();

        // With no activity there is no Context for a ProgressBar, so null is returned.
        if (null == activity) {
            Log.w(TAG, "chrome client activity reference is null");
            return null;
        }
        return new ProgressBar(activity);
    }

    //////////////////////////////////////////////////
    // MediaPlayer.OnCompletionListener

    @Override public void onCompletion(MediaPlayer mediaPlayer) {
        // Registered on the VideoView in onShowCustomView, so the end of playback releases the
        // reference.
        stopVideo();
    }

    //////////////////////////////////////////////////
    // WebChromeClient

    /**
     * Writes JavaScript console errors and warnings to the log.
     * @param consoleMessage  ErrorConsole message object.
     * @return always true, we handle all error console's messages
     */
    @Override public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        ConsoleMessage.MessageLevel severity = consoleMessage.messageLevel();
        String message = consoleMessage.message()
            + " -- From line "
            + consoleMessage.lineNumber()
            + " of "
            + consoleMessage.sourceId();

        if (severity == ConsoleMessage.MessageLevel.ERROR) {
            Log.e(TAG, message);
        } else if (severity == ConsoleMessage.MessageLevel.WARNING) {
            Log.w(TAG, message);
        }
        return true;
    }

    /**
     * Opens a new window as a child WebView of the requesting view.
     * @param view WebView requested
     * @param isDialog boolean asks if is Dialog else new activity
     * @param isUserGesture boolean whether a user gesture triggered the request
     * @param message Android wrapped object with target WebView.
     * @return boolean if new WebView was successfully created
     */
    @Override public boolean onCreateWindow(final WebView view,
                                            boolean isDialog,
                                            boolean isUserGesture,
                                            Message message) {
        // Without an activity there is no Context for the new view, so WebView's default handling
        // applies.
        final ModuleActivity activity = activityRef.get();
        if (null == activity) {
            return super.onCreateWindow(view, isDialog, isUserGesture, message);
        }

        final KgouiWebView newWebView = new KgouiWebView(activity);
        // The popup takes the requesting view's layout params and is nested inside it as a child.
        newWebView.setLayoutParams(view.getLayoutParams());

        configureWebView(activity, newWebView);

        view.addView(newWebView);

        // hand the new WebView back to the requesting view
        KgouiWebView.WebViewTransport transport = (KgouiWebView.WebViewTransport) message.obj;
        transport.setWebView(newWebView);
        message.sendToTarget();

        // Every navigation in the popup is loaded in the popup itself; the base client is still
        // invoked, but its result is ignored.
        newWebView.setWebViewClient(new WebViewClientBase(activity) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                super.shouldOverrideUrlLoading(view, url);
                view.loadUrl(url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                String url = request.getUrl().toString();
                super.shouldOverrideUrlLoading(view, url);
                view.loadUrl(url);
                return true;
            }

        });
        // Closing the popup from script removes it from the requesting view.
        newWebView.setWebChromeClient(new ModuleChromeClient(activity) {
            @Override
            public void onCloseWindow(WebView window) {
                view.removeView(window);
            }
        });

        return true;
    }

    //////////////////////////////////////////////////
    // MediaPlayer.OnErrorListener

    @Override public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Playback stops, and returning false reports the error as not handled.
        stopVideo();
        return false;
    }

    @Override public void onGeolocationPermissionsShowPrompt(final String origin,
                                                             final GeolocationPermissions.Callback callback) {
        // Without an activity the callback is never invoked.
        final ModuleActivity activity = activityRef.get();
        if (null == activity) {
            return;
        }

        // invoke(origin, allow, false) passes retain as false, so the decision is not kept beyond
        // the current page.
        final PermissionListener permissionListener = new PermissionListener() {
            @Override public void onPermissionDenied() {
                // Answers only while the activity is alive; a closing activity leaves the prompt
                // unanswered.
                if (!activity.isFinishing()) {
                    callback.invoke(origin, false, false);
                }
            }

            @Override public void onPermissionGranted() {
                if (!activity.isFinishing()) {
                    callback.invoke(origin, true, false);
                }
            }
        };

        // Three cases: with location services off, the origin is denied once the dialog is
        // dismissed; with the fine-location permission missing, a dialog either starts the request
        // or denies; otherwise access is granted at once.
        if (!PermissionChecker.isLocationEnabled(activity)) {
            DialogUtils.showLocationDisabledDialog(activity, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int wichButton) {
                    dialog.dismiss();
                    if (!activity.isFinishing()) {
                        callback.invoke(origin, false, false);
                    }
                }
            });
        } else if (!PermissionChecker.hasPermission(activity, "android.permission.ACCESS_FINE_LOCATION")) {
            DialogUtils.showLocationPermissionDialog(activity, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int wichButton) {
                    dialog.dismiss();
                    // The request's outcome reaches permissionListener, which answers the
                    // callback.
                    PermissionChecker.requestPermission(activity, "android.permission.ACCESS_FINE_LOCATION", permissionListener);
                }
            }, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int wichButton) {
                    dialog.dismiss();
                    if (!activity.isFinishing()) {
                        callback.invoke(origin, false, false);
                    }
                }
            });
        } else {
            // Good to go!
            callback.invoke(origin, true, false);
        }
    }

    //////////////////////////////////////////////////
    // WebChromeClient

    @Override public void onHideCustomView() {
        // The parent stops playback, tells WebView the custom view is gone, and shows again the
        // action bar that onShowCustomView hid.
        stopVideo();

        if (null != customViewCallback) {
            customViewCallback.onCustomViewHidden();
        }
        // The action bar hidden by onShowCustomView comes back.
        ModuleActivity activity = activityRef.get();
        if (null != activity && null != activity.getSupportActionBar()) {
            activity.getSupportActionBar().show();
        }
    }

    @Override public void onProgressChanged(WebView webView, int newProgress) {
        // Intermediate progress values are ignored; the title is read only once the page reaches
        // 100.
        if (newProgress == 100) {
            String title = StreamUtils.getTitle(webView);
            ModuleActivity activity = activityRef.get();
            if (null != activity && !activity.isFinishing()) {
                if (null != activity.getSupportActionBar()) {
                    activity.getSupportActionBar().setTitle(title);
                }
            }
        }
    }

    @Override public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);

        // Stored even when the view is not a FrameLayout, so onHideCustomView can still notify it.
        customViewCallback = callback;
        if (view instanceof FrameLayout) {
            if (null == activityRef || null == activityRef.get()) {
                Log.w(TAG, "chrome client activity reference is null");
                return;
            }
            activityRef.get().getSupportActionBar().hide();
            final FrameLayout frame = (FrameLayout) view;
            // When a VideoView has focus, this client becomes its completion and error listener,
            // so its end or failure calls stopVideo; playback starts right away.
            if (frame.getFocusedChild() instanceof VideoView) {
                final VideoView videoView = (VideoView) frame.getFocusedChild();
                videoView.setOnCompletionListener(this);
                videoView.setOnErrorListener(this);
                videoView.start();
                this.videoView = new WeakReference<>(videoView);
            } else {
                View focusedChild = frame.getFocusedChild();
                // Falls back to the first child when no child has focus.
                if (focusedChild == null && frame.getChildCount() > 0) {
                    focusedChild = frame.getChildAt(0);
                }
                if (focusedChild != null) {
                    // The listener returns false, so key events are never consumed here.
                    focusedChild.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            return false;
                        }
                    });
                }
            }
        } else {
            Log.w(TAG, "no-op else here, action bar not hidden");
        }
    }

    //////////////////////////////////////////////////
    // WebChromeClient

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override public boolean onShowFileChooser(
        WebView webView,
        ValueCallback<Uri[]> filePathCallback,
        WebChromeClient.FileChooserParams fileChooserParams) {

        // Stored before the activity check, so it is set even when false is returned.
        ModuleChromeClient.filePathCallback = filePathCallback;
        final ModuleActivity activity = activityRef.get();
        if (null == activity) {
            Log.w(TAG, "open chooser reference is null");
            return false;
        }

        // The camera permission flow runs only on API 23 and up with camera hardware; elsewhere
        // the chooser opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            SharedPreferences sharedPreferences = AppConfig.getPreferences();

            // First time: the permission is missing and preferences hold no key named after it, so
            // the intro dialog runs once and then makes the request.
            if (!PermissionChecker.hasPermission(activity, Manifest.permission.CAMERA)
                && !sharedPreferences.contains(Manifest.permission.CAMERA)) {
                DialogUtils.showDialog(
                    activity,
                    activity.getString(StringResources.camera_title),
                    activity.getString(StringResources.camera_intro),
                    -1,
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Shown once; later choosers go straight to the request.
                            sharedPreferences.edit().putBoolean(Manifest.permission.CAMERA, true).apply();
                            PermissionChecker.requestPermission(
                                activity,
                                Manifest.permission.CAMERA,
                                permissionCallback
                            );
                        }
                    });

            } else if (!PermissionChecker.hasPermission(activity, Manifest.permission.CAMERA)) {
                // No rationale after the intro was shown means Android will not prompt again, so
                // the disabled dialog is shown and false tells WebView no chooser opened.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                    DialogUtils.showCameraDisabledDialog(activity);
                    return false;
                } else {
                    // A rationale is allowed, so the system prompt is requested directly.
                    PermissionChecker.requestPermission(activity, Manifest.permission.CAMERA, permissionCallback);
                }
            } else {
                // Camera already permitted
                openFileChooser(activity);
            }

        } else {
            openFileChooser(activity);
        }

        // True tells WebView that filePathCallback will be answered later through
        // handleChooserResult.
        return true;
    }

    /**
     * Receives the camera request made from onShowFileChooser; both outcomes open the chooser,
     * which offers capture only if permission was granted.
     */
    public final PermissionListener permissionCallback = new PermissionListener() {
        @Override public void onPermissionDenied() {
            Log.w(TAG, "user refused camera permissions");
            ModuleActivity activity = activityRef.get();
            if (null == activity) {
                Log.e(TAG, "no activity, refused camera permissions");
                return;
            }

            // Denied with no rationale means later requests will not prompt, so a toast is shown
            // before the chooser opens without camera options.
            boolean never = !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA);
            if (never) {
                Log.w(TAG, "show alert after permission refused");
                Toast.makeText(activity, StringResources.camera_disabled_body, Toast.LENGTH_SHORT).show();
            }

            // Show the picker without permission
            openFileChooser(activity);
        }

        @Override public void onPermissionGranted() {
            Log.w(TAG, "permission granted, camera callback");
            if (null != activityRef.get()) {
                openFileChooser(activityRef.get());
            }
        }
    };

    /**
     * Delivers the chooser result to the pending file path callback. Without returned data
     * the camera capture URI is used; a cancel delivers null.
     */
    public static void handleChooserResult(int resultCode, Intent data) {
        // Trace: OK with a data Uri delivers that Uri; OK after a photo capture with no data
        // delivers cameraImageUri; any other code delivers lastCaptureUri, or null when it is
        // null.
        final Uri result;
        if (resultCode == Activity.RESULT_OK) {
            if (null != data && null != data.getData()) {
                result = data.getData();
            } else {
                result = cameraImageUri;
            }

            if (null != filePathCallback) {
                // WebView expects an array; one file gives a one-element array.
                Uri[] returnArgs = new Uri[] { result };
                filePathCallback.onReceiveValue(returnArgs);
            }
        } else {
            Log.w(TAG, "user canceled capture");
            // MUST always call onReceiveValue() to allow future callbacks.
            if (null != filePathCallback) {
                if (null != lastCaptureUri) {
                    filePathCallback.onReceiveValue(new Uri[] { lastCaptureUri } );
                } else {
                    filePathCallback.onReceiveValue(null);
                }
            }
        }
        // Cleared on every path, so a later chooser starts with no stale Uri or callback.
        cameraImageUri = null;
        filePathCallback = null;
    }

    /**
     * Opens a chooser for images and videos, offering camera capture when it is permitted.
     */
    public void openFileChooser(ModuleActivity activity) {
        // A missing activity ends the upload here with no chooser started.
        if (null == activity) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        final PackageManager packageManager = activity.getPackageManager();

        // Common intent, same regardless of camera vs. gallery
        final Intent intent = new Intent();
        final String[] acceptTypes = { "image/*", "video/*" };
        intent.setType(TextUtils.join(", ", acceptTypes));
        intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes);

        // GET_CONTENT lets the user pick an existing file.
        intent.setAction(Intent.ACTION_GET_CONTENT);

        final boolean hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        // hasPermission is false whenever there is no camera, so the check below needs only one of
        // the two flags false.
        final boolean hasPermission = hasCamera && PermissionChecker.hasPermission(activity, Manifest.permission.CAMERA);

        // Without camera access the plain picker starts directly, with no chooser wrapper.
        if (!hasCamera || !hasPermission) {
            UrlRouter.startIntent(activity, intent, ModuleActivity.FILE_CHOOSER_REQUEST);
            return;
        }

        final Intent imageCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        final Intent videoCapture = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        final List<Intent> extraIntents = new ArrayList<>();

        // resolveActivity returns null when no app handles the intent.
        boolean canImageCapture = null != imageCapture.resolveActivity(packageManager);
        boolean canVideoCapture = null != videoCapture.resolveActivity(packageManager);
        if (canImageCapture || canVideoCapture) {
            if (canImageCapture) {
                // Created only when image capture is possible, so it stays null for video-only
                // devices.
                cameraImageUri = FileUtils.createCaptureUri(activity);

                // One explicit intent per capture app, each writing to the capture URI.
                List<ResolveInfo> resolveActivities
                    = activity.getPackageManager().queryIntentActivities(imageCapture, 0);
                // Each app that handles image capture gets its own explicit intent, with component
                // and package set, writing to cameraImageUri with read and write grants. Example:
                // two camera apps give two entries.
                for(ResolveInfo res : resolveActivities) {
                    final String packageName = res.activityInfo.packageName;
                    final Intent intent2 = new Intent(imageCapture);
                    intent2.setComponent(
                        new ComponentName(res.activityInfo.packageName, res.activityInfo.name)
                    );
                    intent2.setPackage(packageName);
                    intent2.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                    intent2.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                     | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    extraIntents.add(intent2);
                }
            }

            if (canVideoCapture) {
                List<ResolveInfo> resolveActivities
                    = activity.getPackageManager().queryIntentActivities(videoCapture, 0);
                // Video intents carry no EXTRA_OUTPUT, so the capture app returns the video's Uri
                // in the result data.
                for(ResolveInfo res : resolveActivities) {
                    final Intent intent2 = new Intent(videoCapture);
                    intent2.setComponent(
                        new ComponentName(res.activityInfo.packageName, res.activityInfo.name)
                    );
                    intent2.setPackage(res.activityInfo.packageName);
                    intent2.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                     | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    extraIntents.add(intent2);
                }
            }
        }

        // The chooser wraps the picker intent. Example: two image capture apps and one video app
        // add three capture entries beside the pickers.
        final Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
        // The title and the capture entries are added only when at least one capture intent
        // exists.
        if (!extraIntents.isEmpty()) {
            chooserIntent.putExtra(
                Intent.EXTRA_TITLE,
                activity.getString(StringResources.file_chooser_upload_media)
            );
            chooserIntent.putExtra(
                Intent.EXTRA_INITIAL_INTENTS,
                extraIntents.toArray(new Parcelable[extraIntents.size()])
            );
        }
        // The result comes back under FILE_CHOOSER_REQUEST and is meant for handleChooserResult.
        UrlRouter.startIntent(activity, chooserIntent, ModuleActivity.FILE_CHOOSER_REQUEST);
    }

    /**
     * Configures WebView settings to standard operation assumptions.
     * The webview default value for these settings may be app function breaking.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void configureWebView(Context context, WebView webView) {
        final WebSettings webSettings = webView.getSettings();

        webSettings.setBlockNetworkImage(false);

        webSettings.setBlockNetworkLoads(false);

        webSettings.setGeolocationEnabled(true);

        // Example: a storage dir name S gives "<filesDir>/S/databases/".
        webSettings.setGeolocationDatabasePath(
            context.getFilesDir().getPath() + "/" + AppConfig.getStorageDirName() + "/databases/"
        );

        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);

        webSettings.setLoadsImagesAutomatically(true);

        webSettings.setMediaPlaybackRequiresUserGesture(true);

        webSettings.setNeedInitialFocus(true);
        webSettings.setSaveFormData(false);
        webSettings.setSupportMultipleWindows(false);

        webSettings.setSupportZoom(true);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // Content and file URLs are blocked, including access from pages loaded from file URLs.
        webSettings.setAllowContentAccess(false);

        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        webSettings.setDatabaseEnabled(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed content mode exists only from Lollipop on, hence the version check.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webSettings.setUserAgentString(AppConfig.getUserAgent());

        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        // Configuring any WebView discards the static capture URIs, including ones a pending
        // upload may still rely on.
        lastCaptureUri = null;
        cameraImageUri = null;
    }
}
