/*
 * Robolectric tests of app-wide state, on top of AppTest's server setup: the error screen
 * restarting the module activity when a network returns, ActivityLifecycleMonitor's suspending
 * getActivity, the orientation lock by screen width, NetworkMonitor's connection states, push
 * message checks, and the flattening of action JSON. Network events are produced by calling the
 * callbacks registered with the shadow ConnectivityManager directly.
 */
package app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import activity.ActivityLifecycleMonitor;
import app.analytics.ActionJsonDispatcher;
import app.event.EventSubject;
import app.menu.adapter.UrlRouter;
import app.modules.checks.NonEmptyParamsCheck;
import app.modules.checks.SdkGatedCheck;
import app.network.ConnectionState;
import app.network.NetworkMonitor;
import app.parser.ParseError;
import kotlin.Unit;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.future.FutureKt;
import modolabs.kurogo.activity.ErrorActivity;
import modolabs.kurogo.activity.ModuleActivity;
import modolabs.kurogo.application.KurogoApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest extends AppTest {
    /**
     * A copy, so a callback that registers or unregisters while the list is being walked does not
     * disturb the loop.
     */
    private static List<ConnectivityManager.NetworkCallback> networkCallbacks() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        return new ArrayList<>(shadowOf(cm).getNetworkCallbacks());
    }

    @Test
    public void errorScreenStartsOverWhenNetworkReturns() {
        startApp();
        assertSame(activity, KurogoApplication.activityTracker.getCurrentActivity());
        // Under the default phone qualifiers the activity is locked to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        UrlRouter.showErrorActivity(activity, new ParseError(ParseError.NETWORK, "No answer"));
        // The error screen is built from the intent the router started, so the message travels
        // through that intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        assertEquals("No answer", ((TextView) error.findViewById(R.id.error_message)).getText().toString());

        Network network = ShadowNetwork.newInstance(1);
        networkCallbacks().forEach(callback -> callback.onAvailable(network));
        // Runs the work the callbacks posted to the main looper before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(error.isFinishing());
        assertEquals(ModuleActivity.class.getName(), shadowOf(error).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void getActivityWaitsForUsableActivity() throws Exception {
        ActivityLifecycleMonitor monitor = new ActivityLifecycleMonitor();
        // The suspending getActivity becomes a CompletableFuture. The unconfined dispatcher with
        // an undispatched start runs the coroutine on this thread at once until it suspends, so
        // isDone shows its state without pumping a looper.
        CompletableFuture<AppCompatActivity> waiting = FutureKt.future(GlobalScope.INSTANCE, Dispatchers.getUnconfined(),
                CoroutineStart.UNDISPATCHED, (scope, continuation) -> monitor.getActivity(continuation));
        AppCompatActivity finishing = Robolectric.buildActivity(ErrorActivity.class).create().get();
        finishing.finish();
        // A finishing activity must neither end the wait nor become current.
        monitor.onActivityResumed(finishing);
        assertNull(monitor.getCurrentActivity());
        assertFalse(waiting.isDone());

        AppCompatActivity usable = Robolectric.buildActivity(ErrorActivity.class).create().get();
        // A start is enough, without a resume, to hand out the activity and count it as
        // foreground.
        monitor.onActivityStarted(usable);
        assertSame(usable, waiting.getNow(null));
        assertTrue(monitor.isActivityInForeground());

        // Once that activity has stopped, a new wait is for the next activity.
        monitor.onActivityStopped(usable);
        CompletableFuture<AppCompatActivity> next = FutureKt.future(GlobalScope.INSTANCE, Dispatchers.getUnconfined(),
                CoroutineStart.UNDISPATCHED, (scope, continuation) -> monitor.getActivity(continuation));
        // A fresh wait after the stop stays pending.
        assertFalse(next.isDone());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletsKeepTheirOrientation() {
        ErrorActivity activity = Robolectric.buildActivity(ErrorActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void networkMonitorPublishesStates() {
        NetworkMonitor monitor = new NetworkMonitor(RuntimeEnvironment.getApplication());
        List<ConnectionState> states = new ArrayList<>();
        monitor.getConnectionSubject().subscribe(state -> {
            states.add(state);
            return Unit.INSTANCE;
        });
        Network network = ShadowNetwork.newInstance(1);
        Network next = ShadowNetwork.newInstance(2);
        // Five events give four states: the loss of the first network while the second is up
        // publishes nothing.
        for (ConnectivityManager.NetworkCallback callback : networkCallbacks()) {
            callback.onBlockedStatusChanged(network, true);
            callback.onBlockedStatusChanged(network, false);
            // Switching networks: the device stays connected until the last one is lost.
            callback.onAvailable(next);
            callback.onLost(network);
            callback.onLost(next);
        }
        assertEquals(Arrays.asList(
                new ConnectionState.Disconnected(ConnectionState.Disconnected.DisconnectedReason.BLOCKED),
                new ConnectionState.Connected(ConnectionState.Connected.ConnectedReason.UNBLOCKED),
                new ConnectionState.Connected(ConnectionState.Connected.ConnectedReason.OTHER),
                new ConnectionState.Disconnected(ConnectionState.Disconnected.DisconnectedReason.LOST)), states);
    }

    /**
     * Builds a RemoteMessage from a Bundle with the sender under "from" and data given as key and
     * value pairs; an odd number of strings runs past the end of the array.
     */
    private static RemoteMessage message(String from, String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void pushNeedsOwnSenderAndTitle() {
        String sender = KurogoApplication.getSenderId();
        // The sender must be the app's own and a title must be present; a message with only a url
        // has parameters but fails the title check.
        assertTrue(SdkGatedCheck.passesSdkCheck(message(sender, "title", "Hi")));
        assertFalse(SdkGatedCheck.passesSdkCheck(message("someone-else", "title", "Hi")));
        assertFalse(SdkGatedCheck.passesSdkCheck(message(sender, "url", "news")));
        assertTrue(NonEmptyParamsCheck.hasParams(message(sender, "url", "news")));
        assertFalse(NonEmptyParamsCheck.hasParams(message(sender)));
    }

    @Test
    public void actionJsonReachesSinkAsFlatMap() {
        EventSubject<Map<String, String>> sink = new EventSubject<>();
        List<Map<String, String>> sent = new ArrayList<>();
        sink.subscribe(fields -> {
            sent.add(fields);
            return Unit.INSTANCE;
        });
        new ActionJsonDispatcher(sink).dispatchActions("{\"action\": \"open\", \"count\": 2}");
        // The numeric 2 arrives as the string "2", since the sink takes a map of strings.
        assertEquals(Map.of("action", "open", "count", "2"), sent.get(0));
    }
}
