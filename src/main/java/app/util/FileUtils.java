package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

import app.R;
import modolabs.kurogo.activity.ModuleActivity;

public class FileUtils {
    /** Hands the URL to whichever app outside this one handles it. */
    public static void openExternally(ModuleActivity activity, String url) {
        if (url == null) {
            return;
        }
        start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens a file with an app for its type. */
    public static void openFile(ModuleActivity activity, String url) {
        if (url == null) {
            return;
        }
        Uri uri = Uri.parse(url);
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type != null ? type : "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(activity, intent);
    }

    /** Starts the installed app with this package name; false when there is none. */
    public static boolean launchNativeApp(ModuleActivity activity, String packageName) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }

    /** A new empty file for a camera picture, shared through the app's file provider. */
    public static Uri createCaptureUri(Context context) {
        try {
            File dir = new File(context.getCacheDir(), "captures");
            dir.mkdirs();
            File file = File.createTempFile("capture", ".jpg", dir);
            return FileProvider.getUriForFile(context, context.getPackageName() + ".files", file);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    private static void start(ModuleActivity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.error_no_app_to_handle_file_type, Toast.LENGTH_SHORT).show();
        }
    }
}
