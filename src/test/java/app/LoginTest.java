/*
 * Checks the login flows for protected pages. The app opens a login page for an authority and
 * follows the login's return to the page that was asked for. When a key for the authority is
 * stored and the device has a secure lock, it asks for the device credential instead, and a cancel
 * brings a Retry or Sign out prompt. The helpers wait for the login page, mark the lock secure,
 * store a key under the authority's preference name, answer the credential request and wait for
 * the prompt. The last test drives the challenger directly through published activity results.
 */
package app;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import activity.ActivityResultEventPayload;
import app.config.AppConfig;
import app.fragment.BaseFragment;
import app.fragment.ContentFragment;
import app.fragment.LinkOpener;
import app.fragment.LoginKeys;
import app.menu.adapter.UrlRouter;
import app.url.LinkRouter;
import app.web.LoginWebClient;
import biometric.ChallengeRequest;
import biometric.Challenger;
import kotlin.Unit;
import modolabs.kurogo.application.KurogoApplication;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {
    /**
     * A login page is a LinkOpener fragment whose WebView has begun loading a URL.
     */
    private LinkOpener waitForLoginPage() {
        waitFor("login page", () -> activity.getCurrentFragment() instanceof LinkOpener
                && shadowOf(activity.getCurrentFragment().webView).getLastLoadedUrl() != null);
        return (LinkOpener) activity.getCurrentFragment();
    }

    private static void secureLock() {
        KeyguardManager keyguard = (KeyguardManager) KurogoApplication.instance.getSystemService(Context.KEYGUARD_SERVICE);
        // Both the keyguard and the device are reported secure, the condition under which a stored
        // key leads to a credential request.
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
    }

    private void storeKey() {
        // commit writes synchronously, so the key is in place before the next launch reads it.
        AppConfig.getAppPreferences().edit().putString(LoginKeys.authorityKey("sample"), "k1").commit();
    }

    @Test
    public void protectedPageShowsLoginThenThePage() throws Exception {
        startApp();
        activity.openUrl(server.url() + "protected/news", true);
        LinkOpener login = waitForLoginPage();
        String loginUrl = shadowOf(login.webView).getLastLoadedUrl();
        // The login URL carries the authority, and _kgologin_url holds the page to return to.
        assertTrue(loginUrl, loginUrl.startsWith(server.url() + "login?_kgologin_authority=sample"));

        // What the login page's WebView does: post the form, keep the cookie, follow to the return.
        OkHttpClient http = new OkHttpClient.Builder().followRedirects(false).build();
        Response posted = http.newCall(new Request.Builder().url(server.url() + "login").post(new FormBody.Builder()
                .add("user", "student").add("password", "secret")
                .add("_kgologin_url", Uri.parse(loginUrl).getQueryParameter("_kgologin_url")).build()).build()).execute();
        CookieManager.getInstance().setCookie(server.url(), posted.header("Set-Cookie"));
        // The client takes the return address, returns true, and opens the protected page itself.
        assertTrue(((LoginWebClient) login.webViewClient).shouldOverrideUrlLoading(login.webView, posted.header("Location")));

        waitForPage(server.url() + "protected/news");
        // The progress bar is hidden once the page is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());

        // A second protected page opens without another login.
        activity.openUrl(server.url() + "protected/events", true);
        waitForPage(server.url() + "protected/events");
    }

    @Test
    public void loginRedirectWhileLoginIsPendingOpensNoSecondLogin() {
        startApp();
        UrlRouter.isLoginPending = true;
        activity.openUrl(server.url() + "protected/news", true);
        // The redirect is followed as a page instead of opening a second login.
        String login = server.url() + "login?_kgologin_authority=sample";
        waitForPage(login, url -> url.startsWith(login));
        // The static flag stays set, and it is reset here so that it does not carry into later
        // tests.
        assertTrue(UrlRouter.isLoginPending);
        UrlRouter.isLoginPending = false;
    }

    @Test
    public void loginReturnWithInvalidKeyOpensNothing() {
        startApp();
        secureLock();
        BaseFragment home = activity.getCurrentFragment();
        // The empty _kgologin_key makes this return invalid.
        String loginReturn = server.url() + "login/return?_kgologin_return_api=1&_kgologin_authority=sample"
                + "&_kgologin_key=&_kgologin_url=" + Uri.encode(server.url() + "news");
        assertTrue(new LoginWebClient(activity).shouldOverrideUrlLoading(new WebView(activity), loginReturn));
        // The client consumes the URL but shows no loader, keeps the home fragment current and
        // stores no key.
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_loader).getVisibility());
        assertSame(home, activity.getCurrentFragment());
        assertFalse(AppConfig.getAppPreferences().contains(LoginKeys.authorityKey("sample")));
    }

    /** Answers the device-credential screen the activity started for request 21. */
    private void answerCredential(int resultCode) {
        ShadowActivity shadow = shadowOf(activity);
        waitFor("device credential", () -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult credential = shadow.getNextStartedActivityForResult();
        assertEquals(21, credential.requestCode);
        shadow.receiveResult(credential.intent, resultCode, null);
    }

    private AlertDialog waitForPrompt() {
        // The prompt can appear later, so the wait polls until an AlertDialog is showing.
        waitFor("prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Retry", prompt.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Sign out", prompt.getButton(Dialog.BUTTON_NEGATIVE).getText().toString());
        return prompt;
    }

    @Test
    public void inAppLoginShowsLoginPageWithoutKeyAndChallengesWithOne() {
        startApp();
        String page = server.url() + "news?_kgologin_authority=sample";
        UrlRouter.launchLoginOrPage(activity, LinkRouter.resolver.resolve(page));
        // Without a stored key the login page opens, and it carries the requested page in
        // _kgologin_url.
        String loginUrl = shadowOf(waitForLoginPage().webView).getLastLoadedUrl();
        assertEquals(page, Uri.parse(loginUrl).getQueryParameter("_kgologin_url"));

        storeKey();
        secureLock();
        UrlRouter.launchLoginOrPage(activity, LinkRouter.resolver.resolve(page));
        // Cancelling the credential screen brings up the prompt, Retry starts the credential
        // screen again, and this time it succeeds.
        answerCredential(Activity.RESULT_CANCELED);
        waitForPrompt().getButton(Dialog.BUTTON_POSITIVE).performClick();
        answerCredential(Activity.RESULT_OK);
        // The page of the auth request, which names the page it was asked from.
        waitForPage(page, url -> url.startsWith(page));
        // The loaded URL also carries _kgologin_referer_url.
        assertTrue(((ContentFragment) activity.getCurrentFragment()).url.contains("_kgologin_referer_url"));

        UrlRouter.launchLoginOrPage(activity, LinkRouter.resolver.resolve(page));
        answerCredential(Activity.RESULT_CANCELED);
        // Sign out after another cancel removes the stored key and falls back to the login page.
        waitForPrompt().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        waitForLoginPage();
        assertFalse(AppConfig.getAppPreferences().contains(LoginKeys.authorityKey("sample")));
    }

    @Test
    public void withoutSecureLockThePageOpensDirectly() {
        startApp();
        storeKey();
        // Without a secure lock the stored key opens the page, and no credential screen is
        // started.
        UrlRouter.launchLoginOrPage(activity, LinkRouter.resolver.resolve(server.url() + "news?_kgologin_authority=sample"));
        waitForPage(server.url() + "news?_kgologin_authority=sample");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void challengerMapsTheCredentialResult() {
        secureLock();
        List<Challenger.Result> results = new ArrayList<>();
        // Each result code gets its own challenge, so the callbacks add one result per code, in
        // order.
        for (int resultCode : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED, Activity.RESULT_FIRST_USER}) {
            KurogoApplication.challenger.issueChallenge(new ChallengeRequest("t", "d"),
                    new Challenger.BiometricChallengeContext("sample"), result -> {
                        results.add(result);
                        return Unit.INSTANCE;
                    });
            // Publishing a result for request code 21 completes the challenge that is waiting.
            KurogoApplication.activityResults.publish(new ActivityResultEventPayload(21, resultCode, null));
        }
        // A result with no challenge waiting reaches none.
        KurogoApplication.activityResults.publish(new ActivityResultEventPayload(21, Activity.RESULT_OK, null));
        // OK maps to Success, CANCELED maps to CHALLENGE_DECLINED, and RESULT_FIRST_USER maps to
        // UNKNOWN.
        assertEquals(3, results.size());
        assertSame(Challenger.Result.Success.INSTANCE, results.get(0));
        assertEquals(Challenger.Result.Failure.Reason.CHALLENGE_DECLINED, ((Challenger.Result.Failure) results.get(1)).getReason());
        assertEquals(Challenger.Result.Failure.Reason.UNKNOWN, ((Challenger.Result.Failure) results.get(2)).getReason());
    }
}
