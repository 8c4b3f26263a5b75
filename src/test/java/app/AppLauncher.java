package app;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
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
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
import app.web.JsBridge;
import modolabs.kurogo.activity.ModuleActivity;

import static android.view.Gravity.START;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the stand-in site server (or -Dapp.site=URL) and takes a user's lines from
 * standard input: a URL to tap in the current page, back, menu, quit. After each step it prints the
 * screen and writes target/screens/NN.png. Started by main (see README), not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher extends AppTest {
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Application app = org.robolectric.RuntimeEnvironment.getApplication();
    private int toasts;

    public static void main(String[] args) {
        // Real pixels in the PNGs where Robolectric has its native graphics.
        if (System.getProperty("os.arch").matches("amd64|x86_64") || System.getProperty("os.name").startsWith("Mac")) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
        Result result = new JUnitCore().run(Request.method(AppLauncher.class, "run"));
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Read from the start: the user's lines may all be there before the app is up.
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
        if (System.getProperty("app.site") != null) {
            pointAt(System.getProperty("app.site"));
        }
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        for (int step = 0; !activities.isEmpty(); step++) {
            settle();
            show(step);
            System.out.print(activities.isEmpty() ? "" : "> (a URL to tap, back, menu, quit) ");
            String line = null;
            while (!activities.isEmpty() && (line = lines.poll(50, TimeUnit.MILLISECONDS)) == null) {
                pump();
            }
            if (line == null || line.equals("quit")) {
                break;
            }
            System.out.println(line);
            Activity top = activities.get(activities.size() - 1).get();
            if (line.equals("back")) {
                top.onBackPressed();
            } else if (line.equals("menu") && top instanceof ModuleActivity) {
                ((DrawerLayout) top.findViewById(R.id.drawer_layout)).openDrawer(START, false);
            } else if (!line.isEmpty()) {
                tap(top, line);
            }
        }
    }

    private void start(Intent intent) throws ClassNotFoundException {
        while (!activities.isEmpty() && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            activities.remove(activities.size() - 1).pause().stop().destroy();
        }
        if (!activities.isEmpty()) {
            activities.get(activities.size() - 1).pause().stop();
        }
        activities.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
    }

    /** Runs the main looper, opens the app's activities it started, drops finished ones. */
    private void pump() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) {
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

    /** Pumps until no request runs and the screen has not changed for a while. */
    private void settle() throws Exception {
        String last = null;
        long end = System.currentTimeMillis() + 30_000;
        long stable = 0;
        while (System.currentTimeMillis() < end && !activities.isEmpty()) {
            pump();
            String now = screen();
            if (!now.equals(last) || NetworkClient.client != null && NetworkClient.client.dispatcher().runningCallsCount() > 0) {
                last = now;
                stable = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stable > 700) {
                return;
            }
            Thread.sleep(20);
        }
    }

    /** A tap on a link in the page on screen; a relative URL is resolved against the page's. */
    private void tap(Activity top, String url) {
        BaseFragment page = top instanceof ModuleActivity ? ((ModuleActivity) top).getCurrentFragment() : null;
        if (!(page instanceof WebFragment) || !(((WebFragment) page).webViewClient instanceof JsBridge.JsListener)) {
            System.out.println("no page to tap a link in");
            return;
        }
        activity = (ModuleActivity) top;
        tap(page.webView.getUrl() != null ? URI.create(page.webView.getUrl()).resolve(url).toString() : url);
    }

    private String screen() {
        if (activities.isEmpty()) {
            return "(the app has closed)\n";
        }
        Activity top = activities.get(activities.size() - 1).get();
        ActionBar bar = top instanceof AppCompatActivity ? ((AppCompatActivity) top).getSupportActionBar() : null;
        StringBuilder sb = new StringBuilder("activity: " + top.getClass().getSimpleName() + "\ntitle: "
                + (bar != null ? bar.getTitle() + (bar.isShowing() ? "" : " (action bar hidden)") : top.getTitle() + " (no action bar)"));
        if (top instanceof ModuleActivity) {
            Object shown = ((ModuleActivity) top).getSupportFragmentManager().findFragmentById(R.id.content_frame);
            sb.append("\nfragment: ").append(shown == null ? "none" : shown.getClass().getSimpleName());
            if (shown instanceof BaseFragment && ((BaseFragment) shown).webView != null) {
                ShadowWebView web = shadowOf(((BaseFragment) shown).webView);
                ShadowWebView.LoadDataWithBaseURL data = web.getLastLoadDataWithBaseURL();
                sb.append(data != null ? "\npage: " + data.baseUrl + " (" + data.mimeType + ")\n" + data.data : "\npage: " + web.getLastLoadedUrl());
            } else {
                texts(top.findViewById(R.id.content_frame), sb.append("\nshows:"));
            }
            ListView list = top.findViewById(R.id.left_drawer_list);
            ListAdapter rows = list.getAdapter();
            if (((DrawerLayout) top.findViewById(R.id.drawer_layout)).isDrawerOpen(START)) {
                sb.append("\nmenu: ").append(rows == null ? 0 : rows.getCount()).append(" rows");
                for (int i = 0; rows != null && i < rows.getCount(); i++) {
                    texts(rows.getView(i, null, list), sb.append("\n  -"));
                }
            }
        } else {
            texts(top.getWindow().getDecorView(), sb.append("\nshows:"));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts(dialog.getWindow().getDecorView(), sb.append("\ndialog:"));
        }
        return sb.append('\n').toString();
    }

    private static void texts(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(" [").append(((TextView) view).getText()).append(']');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), sb);
        }
    }

    private void show(int step) throws Exception {
        System.out.print("---- screen " + step + " ----\n" + screen());
        if (toasts < ShadowToast.shownToastCount()) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (!activities.isEmpty()) {
            View window = activities.get(activities.size() - 1).get().getWindow().getDecorView();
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
}
