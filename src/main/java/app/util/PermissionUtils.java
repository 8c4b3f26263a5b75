package app.util;

public class PermissionUtils {
    /** Told the outcome of a runtime permission request. */
    public interface PermissionListener {
        void onPermissionDenied();

        void onPermissionGranted();
    }
}
