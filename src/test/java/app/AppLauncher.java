/*
 * Drives the app interactively under Robolectric. A reader thread queues standard-input lines, and
 * run loops: it settles the app, shows the screen, then waits for a line while pumping the main
 * looper, and hands that line to back, drawer opening, press, permission answers or a link tap.
 * The activities and requestCodes lists form a hand-kept back stack. start pushes onto it and
 * trims it as the intent flags ask, and pump opens activities started for a result and pops
 * finished ones, passing results to the one below. ScriptRecorder fills the static scripts list,
 * which show prints and then empties on each step.
 */
package app;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import app.fragment.BaseFragment;
import app.fragment.WebFragment;
import app.network2.NetworkClient;
import app.web.JsBridge;
import modolabs.kurogo.activity.ModuleActivity;

import static android.view.Gravity.START;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the stand-in site server (or -Dapp.site=URL) and takes a user's lines from
 * standard input: a URL to tap in the current page, back, menu, press TEXT, allow, deny, quit. After
 * each step it prints the screen and the scripts run in the page, and writes target/screens/NN.png.
 * Started by main (see README), not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLauncher.ScriptRecorder.class)
public class AppLauncher extends AppTest {
    /**
     * Static because the ScriptRecorder shadow is a static nested class with no reference to this
     * test; it holds every script evaluated since the last show.
     */
    private static final List<String> scripts = new ArrayList<>();
    /**
     * Bottom first; the last entry is the activity on screen. Kept index for index with
     * requestCodes, so every removal from one is paired with a removal from the other.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** The request code each activity in the list was started with, -1 when no result is wanted. */
    private final List<Integer> requestCodes = new ArrayList<>();
    /**
     * Requests already answered, so a request an activity still reports as its last one is not
     * answered twice.
     */
    private final List<ShadowActivity.PermissionsRequest> answered = new ArrayList<>();
    private final Application app = org.robolectric.RuntimeEnvironment.getApplication();
    /**
     * Toasts already printed; show prints only when ShadowToast's count has grown past this.
     */
    private int toasts;
    /**
     * Wall time of the previous pump, so the looper clock advances by the real time elapsed.
     */
    private long lastPump = System.currentTimeMillis();

    public static void main(String[] args) {
        // Real pixels in the PNGs where Robolectric has its native graphics.
        if (System.getProperty("os.arch").matches("amd64|x86_64") || System.getProperty("os.name").startsWith("Mac")) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
        // Going through JUnit gives the Robolectric sandbox, the ScriptRecorder shadow from
        // @Config, and the @Before and @After of AppTest around run.
        Result result = new JUnitCore().run(Request.method(AppLauncher.class, "run"));
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Read from the start: the user's lines may all be there before the app is up.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // Each line is trimmed before it is queued, so " back " counts as back; at end of input or
        // on a read error "quit" is queued, which ends the loop.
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
        // A daemon thread, so a readLine blocked on input does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Overrides the server URL that AppTest's @Before set as the site.
        if (System.getProperty("app.site") != null) {
            pointAt(System.getProperty("app.site"));
        }
        // The launcher's intent; -1 because the first activity hands no result back.
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        for (int step = 0; !activities.isEmpty(); step++) {
            settle();
            show(step);
            System.out.print(activities.isEmpty() ? "" : "> (a URL to tap, back, menu, press TEXT, allow, deny, quit) ");
            String line = null;
            // Polls in 50 ms slices and pumps between them, so replies and animations go on while
            // the user types; it stops early if the app closes, and line stays null.
            while (!activities.isEmpty() && (line = lines.poll(50, TimeUnit.MILLISECONDS)) == null) {
                pump();
            }
            // Null here means the app closed while waiting for input.
            if (line == null || line.equals("quit")) {
                break;
            }
            System.out.println(line);
            Activity top = activities.get(activities.size() - 1).get();
            // The latest dialog may already be dismissed, so each use below also checks isShowing.
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A showing dialog takes back before the activity does.
            if (line.equals("back") && dialog != null && dialog.isShowing()) {
                dialog.onBackPressed();
            } else if (line.equals("back")) {
                top.onBackPressed();
            } else if (line.equals("menu") && top instanceof ModuleActivity) {
                ((DrawerLayout) top.findViewById(R.id.drawer_layout)).openDrawer(START, false);
            } else if (line.startsWith("press ")) {
                // Drops the six characters of "press "; the button or row lookup ignores case.
                press(top, dialog != null && dialog.isShowing() ? dialog : null, line.substring(6).trim());
            } else if (line.equals("allow") || line.equals("deny")) {
                answerPermissions(line.equals("allow"));
            } else if (!line.isEmpty()) {
                // Any other non-empty line is taken as a URL, so "menu" on an activity that is not
                // a ModuleActivity ends up here and prints that there is no page. An empty line
                // only leads to another settle and show.
                tap(top, line);
            }
        }
    }

    /**
     * Trims the stack by the intent flags, then pushes the new activity. Example: stack [A, B, C]
     * and an intent for B with CLEAR_TOP; keep starts at 3, the loop finds B at n = 1 and sets
     * keep to 1, so C and B are destroyed and a new B goes on top of A.
     */
    private void start(Intent intent, int requestCode) throws ClassNotFoundException {
        // Needs an explicit intent: a null component fails here, and an unknown class name throws
        // ClassNotFoundException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Android clears the task only for a start in a new task; CLEAR_TOP closes an earlier
        // instance of the activity and all above it.
        int clearTask = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        // Both flags must be set for the whole stack to go.
        int keep = (intent.getFlags() & clearTask) == clearTask ? 0 : activities.size();
        // Stops at the earliest instance of the class, because keep shrinks to that index and ends
        // the loop.
        for (int n = 0; (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && n < keep; n++) {
            if (activities.get(n).get().getClass() == type) {
                keep = n;
            }
        }
        // Destroys from the top down, removing the matching request code each time.
        while (activities.size() > keep) {
            activities.remove(activities.size() - 1).pause().stop().destroy();
            requestCodes.remove(requestCodes.size() - 1);
        }
        // The covered activity is only stopped, so pump can restart and resume it when the new one
        // finishes.
        if (!activities.isEmpty()) {
            activities.get(activities.size() - 1).pause().stop();
        }
        activities.add(Robolectric.buildActivity(type, intent).setup());
        requestCodes.add(requestCode);
    }

    /** Runs the main looper, opens the app's activities it started, drops finished ones with their result. */
    private void pump() throws ClassNotFoundException {
        // The clock runs as on a phone, so animations such as the drawer closing come to an end.
        long now = System.currentTimeMillis();
        // At least 1 ms, so every pump moves the clock; a 50 ms poll advances it by about 50 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - lastPump)));
        lastPump = now;
        // Only a ModuleActivity is looked up for drawer_layout.
        if (!activities.isEmpty() && activities.get(activities.size() - 1).get() instanceof ModuleActivity) {
            // A frame of the drawer's slide, which the screen's frames would run.
            activities.get(activities.size() - 1).get().findViewById(R.id.drawer_layout).computeScroll();
        }
        ShadowActivity.IntentForResult started;
        // Started intents are read through the first activity's shadow and the loop repeats until
        // none are left. start may destroy activities on the way, so the emptiness check runs on
        // every round.
        while (!activities.isEmpty() && (started = shadowOf(activities.get(0).get()).getNextStartedActivityForResult()) != null) {
            Intent i = started.intent;
            // A null component, as in an implicit intent, counts as a start outside the app.
            if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) {
                start(i, started.requestCode);
            } else {
                System.out.println("started outside the app: " + i);
            }
        }
        // Walks from the top down, so removing index n leaves the lower indices valid.
        for (int n = activities.size() - 1; n >= 0; n--) {
            if (activities.get(n).get().isFinishing()) {
                // The Activity object is kept after destroy so its result can still be read.
                Activity finished = activities.remove(n).pause().stop().destroy().get();
                // remove returns the request code. Only a code of 0 or more, on an activity with
                // one below it, delivers the result code and intent to that lower activity.
                if (requestCodes.remove(n) >= 0 && n > 0) {
                    shadowOf(activities.get(n - 1).get()).receiveResult(finished.getIntent(),
                            shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                }
                // Only when the finished activity was on top, so that n now equals the size, is
                // the new top restarted and resumed.
                if (n > 0 && n == activities.size()) {
                    activities.get(n - 1).restart().resume();
                }
            }
        }
    }

    /**
     * Taps what shows text: a button or item of the dialog on screen, else a row of the open drawer,
     * else a button of the activity on top.
     */
    private void press(Activity top, Dialog dialog, String text) {
        // Inside a dialog a matching button wins over a list row. The method returns even when
        // nothing matched, so nothing behind a showing dialog is pressed.
        if (dialog != null) {
            View button = find(dialog.getWindow().getDecorView(), button(text));
            ListView rows = (ListView) find(dialog.getWindow().getDecorView(), ListView.class::isInstance);
            if (button != null) {
                button.performClick();
            } else if (rows == null || !pressRow(rows, text)) {
                System.out.println("nothing shows " + text + " in the dialog");
            }
            return;
        }
        // The drawer's rows count only while it is open; if no row matches, the activity's buttons
        // are searched next.
        if (top instanceof ModuleActivity && ((DrawerLayout) top.findViewById(R.id.drawer_layout)).isDrawerOpen(START)
                && pressRow(top.findViewById(R.id.left_drawer_list), text)) {
            return;
        }
        View button = find(top.getWindow().getDecorView(), button(text));
        if (button == null) {
            System.out.println("nothing shows " + text);
        } else {
            button.performClick();
        }
    }

    /** Taps the row of list that shows text, as a tap on that list item. */
    private static boolean pressRow(ListView list, String text) {
        // A null adapter matches nothing. Each row is built fresh and its texts are matched as a
        // whole bracketed piece, so "press home" hits a row showing "Home" but "press hom" does
        // not.
        ListAdapter rows = list.getAdapter();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            StringBuilder shown = new StringBuilder();
            texts(row, shown);
            if (shown.toString().toLowerCase().contains("[" + text.toLowerCase() + "]")) {
                // A row with its own click listener takes the tap itself, as it would from a finger.
                if (!row.hasOnClickListeners() || !row.performClick()) {
                    list.performItemClick(row, i, rows.getItemId(i));
                }
                return true;
            }
        }
        return false;
    }

    /** A button that shows text. */
    private static Predicate<View> button(String text) {
        // Compares the button's whole text, ignoring case.
        return v -> v instanceof Button && ((Button) v).getText().toString().equalsIgnoreCase(text);
    }

    /** The first visible view under view, itself included, that matches. */
    private static View find(View view, Predicate<View> matches) {
        // Searches depth first, parent before children. A view that is invisible or gone hides its
        // whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (matches.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), matches);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Answers the last permission request the app made, as the system's dialog would. */
    private void answerPermissions(boolean allow) {
        // Searches from the top activity down for the newest request not yet answered; only each
        // activity's last request is seen.
        for (int n = activities.size() - 1; n >= 0; n--) {
            Activity asker = activities.get(n).get();
            ShadowActivity.PermissionsRequest request = shadowOf(asker).getLastRequestedPermission();
            if (request != null && !answered.contains(request)) {
                answered.add(request);
                int[] results = new int[request.requestedPermissions.length];
                // Every permission in the request gets the same answer.
                Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (allow) {
                    // Also recorded on the application, so later permission checks agree with the
                    // answer.
                    shadowOf(app).grantPermissions(request.requestedPermissions);
                } else {
                    shadowOf(app).denyPermissions(request.requestedPermissions);
                }
                asker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                return;
            }
        }
        System.out.println("no permission request to answer");
    }

    /** Pumps until no request runs and the screen has not changed for a while. */
    private void settle() throws Exception {
        // Gives up after 30 s. Since last starts as null, the first round always counts as a
        // change. The 700 ms quiet period restarts whenever the screen text changes or the network
        // client's dispatcher has calls running.
        String last = null;
        long end = System.currentTimeMillis() + 30_000;
        long stable = 0;
        while (System.currentTimeMillis() < end && !activities.isEmpty()) {
            pump();
            String now = screen();
            // && binds tighter than ||, so the running-call count is read only when the client
            // exists.
            if (!now.equals(last) || NetworkClient.client != null && NetworkClient.client.dispatcher().runningCallsCount() > 0) {
                last = now;
                stable = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stable > 700) {
                return;
            }
            // About 20 ms between rounds, so the next pump advances the clock by about that much.
            Thread.sleep(20);
        }
    }

    /** A tap on a link in the page on screen; a relative URL is resolved against the page's. */
    private void tap(Activity top, String url) {
        // Only a WebFragment whose client is a JsBridge.JsListener counts as a page that can take
        // a tap.
        BaseFragment page = top instanceof ModuleActivity ? ((ModuleActivity) top).getCurrentFragment() : null;
        if (!(page instanceof WebFragment) || !(((WebFragment) page).webViewClient instanceof JsBridge.JsListener)) {
            System.out.println("no page to tap a link in");
            return;
        }
        // Sets the inherited field because AppTest.tap reads the current fragment from it.
        activity = (ModuleActivity) top;
        tap(page.webView.getUrl() != null ? URI.create(page.webView.getUrl()).resolve(url).toString() : url);
    }

    /**
     * The same text is printed and compared by settle, so anything appended here, such as page
     * data, menu rows or dialog texts, counts as a screen change.
     */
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
                // Shows the data loaded with a base URL when there is any, or else the last URL
                // loaded.
                sb.append(data != null ? "\npage: " + data.baseUrl + " (" + data.mimeType + ")\n" + data.data : "\npage: " + web.getLastLoadedUrl());
            } else {
                texts(top.findViewById(R.id.content_frame), sb.append("\nshows:"));
            }
            ListView list = top.findViewById(R.id.left_drawer_list);
            ListAdapter rows = list.getAdapter();
            // Menu rows are listed only while the drawer is open.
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

    /**
     * Appends " [text]" for each visible TextView with text, parents before children; buttons and
     * editable fields are TextViews and are included.
     */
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
        // Scripts are printed with runs of whitespace collapsed to one space and then cleared, so
        // each step lists only the scripts run since the last one.
        System.out.print("---- screen " + step + " ----\n" + screen());
        for (String script : scripts) {
            System.out.println("script: " + script.replaceAll("\\s+", " "));
        }
        scripts.clear();
        // Only the latest toast is printed, even when several were shown since the last step.
        if (toasts < ShadowToast.shownToastCount()) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (!activities.isEmpty()) {
            View window = activities.get(activities.size() - 1).get().getWindow().getDecorView();
            // At least 1×1, because a window that has not been laid out reports a size of zero.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            // Zero-padded to two digits: step 3 becomes 03.png, and step 123 stays 123.png.
            File png = new File("target/screens", String.format("%02d.png", step));
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("png: " + png);
        }
    }

    /** Records each script the app runs in a page. */
    @Implements(WebView.class)
    public static class ScriptRecorder extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Records the script, then leaves the rest of the work to ShadowWebView.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
