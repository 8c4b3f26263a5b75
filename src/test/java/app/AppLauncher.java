package app;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.fragment.BaseFragment;
import app.fragment.WebFragment;
import app.network2.NetworkClient;
import app.settings.SiteSettings;
import app.web.JsBridge;
import modolabs.kurogo.activity.ModuleActivity;
import modolabs.kurogo.application.KurogoApplication;
import stubs.SiteServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric against the stand-in site server (or -Dapp.site=URL) and takes a
 * user's lines from standard input: a URL to tap in the current page, back, menu, quit. After each
 * step it prints the screen and writes target/screens/NN.png. Not a test: README names its command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private int toasts;

    /** Native graphics (real pixels in the PNGs) where Robolectric ships its native runtime. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Native extends AppLauncher {
    }

    public static void main(String[] args) {
        boolean nativeGraphics = System.getProperty("os.arch").matches("amd64|x86_64")
                || System.getProperty("os.name").startsWith("Mac");
        Result result = new JUnitCore().run(Request.method(nativeGraphics ? Native.class : AppLauncher.class, "run"));
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String site = System.getProperty("app.site", "");
        SiteServer server = site.isEmpty() ? SiteServer.start(0) : null;
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(KurogoApplication.SETTINGS, 0).edit()
                .putString(KurogoApplication.SITE_URL_SETTING, server != null ? server.url() : site).commit();
        SiteSettings.load();
        System.out.println("site: " + SiteSettings.rootUrl);
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l = in.readLine(); l != null; l = in.readLine()) {
                    lines.add(l.trim());
                }
            } catch (Exception ignored) {
                // end of input
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        for (int step = 0; ; step++) {
            settle();
            show(step);
            if (activities.isEmpty()) {
                break;
            }
            System.out.print("> (a URL to tap, back, menu, quit) ");
            System.out.flush();
            String line;
            while ((line = lines.poll(50, TimeUnit.MILLISECONDS)) == null) {
                pump();
            }
            System.out.println(line);
            if (line.equals("quit")) {
                break;
            }
            Activity top = top();
            if (line.equals("back")) {
                top.onBackPressed();
            } else if (line.equals("menu") && top instanceof ModuleActivity) {
                ((DrawerLayout) top.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
            } else if (!line.isEmpty()) {
                tap(top, line);
            }
        }
        if (server != null) {
            server.stop();
        }
    }

    private Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    private void start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        while (!activities.isEmpty() && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            activities.remove(activities.size() - 1).pause().stop().destroy();
        }
        if (!activities.isEmpty()) {
            activities.get(activities.size() - 1).pause().stop();
        }
        activities.add(Robolectric.buildActivity(type, intent).setup());
    }

    /** Runs the main looper, opens the app's activities it started, drops finished ones. */
    private void pump() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            ComponentName c = i.getComponent();
            if (c != null && c.getPackageName().equals(app.getPackageName())) {
                start(i);
            } else {
                System.out.println("started outside the app: " + i);
            }
        }
        for (int n = activities.size() - 1; n >= 0; n--) {
            if (activities.get(n).get().isFinishing()) {
                activities.remove(n).pause().stop().destroy();
                if (n > 0 && n == activities.size()) {
                    activities.get(n - 1).restart().resume();
                }
            }
        }
    }

    /** Pumps until the screen has not changed for a while and no request is running. */
    private void settle() throws Exception {
        String last = null;
        long end = System.currentTimeMillis() + 30_000;
        long stable = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && !activities.isEmpty()) {
            pump();
            String now = screen();
            boolean busy = NetworkClient.client != null && NetworkClient.client.dispatcher().runningCallsCount() > 0;
            if (!now.equals(last) || busy) {
                last = now;
                stable = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stable > 700) {
                return;
            }
            Thread.sleep(20);
        }
    }

    private void tap(Activity top, String url) {
        BaseFragment fragment = top instanceof ModuleActivity ? ((ModuleActivity) top).getCurrentFragment() : null;
        if (!(fragment instanceof WebFragment) || !(((WebFragment) fragment).webViewClient instanceof JsBridge.JsListener)) {
            System.out.println("no page to tap a link in");
            return;
        }
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(fragment.webView).getLastLoadDataWithBaseURL();
        String base = page != null ? page.baseUrl : shadowOf(fragment.webView).getLastLoadedUrl();
        // What the page script does with a link's href: the bridge gets it absolute.
        new JsBridge((JsBridge.JsListener) ((WebFragment) fragment).webViewClient)
                .customLinkClick(base != null ? URI.create(base).resolve(url).toString() : url);
    }

    private String screen() {
        StringBuilder sb = new StringBuilder();
        if (activities.isEmpty()) {
            return "(the app has closed)\n";
        }
        Activity top = top();
        sb.append("activity: ").append(top.getClass().getSimpleName()).append('\n');
        ActionBar bar = top instanceof AppCompatActivity ? ((AppCompatActivity) top).getSupportActionBar() : null;
        sb.append("title: ").append(bar != null ? bar.getTitle() + (bar.isShowing() ? "" : " (action bar hidden)")
                : top.getTitle() + " (no action bar)").append('\n');
        if (top instanceof ModuleActivity) {
            View frame = top.findViewById(R.id.content_frame);
            BaseFragment fragment = ((ModuleActivity) top).getCurrentFragment();
            Object shown = ((ModuleActivity) top).getSupportFragmentManager().findFragmentById(R.id.content_frame);
            sb.append("fragment: ").append(shown == null ? "none" : shown.getClass().getSimpleName()
                    + (shown instanceof BaseFragment ? " " + ((BaseFragment) shown).getTag() : "")).append('\n');
            if (fragment != null && fragment.webView != null && shown == fragment) {
                ShadowWebView.LoadDataWithBaseURL page = shadowOf(fragment.webView).getLastLoadDataWithBaseURL();
                sb.append(page != null ? "page: " + page.baseUrl + " (" + page.mimeType + ")\n" + page.data + "\n"
                        : "page: " + shadowOf(fragment.webView).getLastLoadedUrl() + "\n");
            } else if (frame != null) {
                texts(frame, sb.append("shows:"));
                sb.append('\n');
            }
            DrawerLayout drawer = top.findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                ListView list = top.findViewById(R.id.left_drawer_list);
                ListAdapter adapter = list.getAdapter();
                sb.append("menu: ").append(adapter == null ? "no rows" : adapter.getCount() + " rows").append('\n');
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    texts(adapter.getView(i, null, list), sb.append("  -"));
                    sb.append('\n');
                }
            }
        } else {
            texts(top.getWindow().getDecorView(), sb.append("shows:"));
            sb.append('\n');
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts(dialog.getWindow().getDecorView(), sb.append("dialog:"));
            sb.append('\n');
        }
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            sb.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    private void show(int step) throws Exception {
        System.out.println("---- screen " + step + " ----");
        System.out.print(screen());
        if (toasts < ShadowToast.shownToastCount()) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (activities.isEmpty()) {
            return;
        }
        View window = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/screens", String.format("%02d.png", step));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("png: " + png);
    }
}
