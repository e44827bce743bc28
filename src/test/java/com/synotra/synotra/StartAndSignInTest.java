/*
 * Covers the way from launch to the main screen. That includes SplashScreenActivity's server
 * check, its location and GPS handling and its two-second hand-off to LoginActivity. It then
 * covers the API key screen, the login form and the sign-in paths taken when a key, user or
 * session is already stored. The server is started before each test. Failures come from a closed
 * port, an interceptor answering a fixed HTTP status, a stale message token or a cookie the server
 * does not know, and API.rebuild restores the client in finally blocks. Outcomes are read from
 * toasts, the fragment in login_cont, started activities and APICache. enterApiKey, loginForm and
 * signInWith submit the two forms in that order.
 */
package com.synotra.synotra;

import static com.synotra.synotra.AppTestSupport.API_KEY;
import static com.synotra.synotra.AppTestSupport.PASSWORD;
import static com.synotra.synotra.AppTestSupport.USER;
import static com.synotra.synotra.AppTestSupport.app;
import static com.synotra.synotra.AppTestSupport.waitFor;
import static com.synotra.synotra.AppTestSupport.waitForFragment;
import static com.synotra.synotra.AppTestSupport.waitForStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.synotra.synotra.Utils.APICache;
import com.synotra.synotra.Utils.JsonHelper;
import com.synotra.synotra.api.API;
import com.synotra.synotra.api.ApiInterface;
import com.synotra.synotra.fragments.ApiKeyFragment;
import com.synotra.synotra.fragments.LoginFragment;
import com.synotra.synotra.fragments.WebViewFragment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest {

    @Before
    public void startServer() throws Exception {
        // Runs before every test, so each one starts against a running server.
        AppTestSupport.startServer();
    }

    @Test
    public void launchAsksForVersionsShowsTheLogoAndOpensLoginTwoSecondsLater() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        View logo = splash.findViewById(R.id.logo_cont);
        // The logo shows once the server has answered, but nothing is started yet.
        waitFor(() -> logo.getVisibility() == View.VISIBLE);
        assertNull(AppTestSupport.nextStartedActivity());

        // Two seconds of looper time is the hand-off delay: LoginActivity is started and the
        // splash finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(LoginActivity.class.getName(), AppTestSupport.nextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withNoServerOrAnHttpErrorTheSplashSaysSoAndCloses() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port; closing the socket right away leaves a port on which
        // connections are refused, which is the no-server case.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // The same checks run twice, once against the closed port and once against a server
        // answering 500.
        for (String url : new String[]{"http://127.0.0.1:" + closedPort + "/", AppTestSupport.answering(500, new AtomicInteger())}) {
            API.retrofitBuild(url);
            try {
                SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
                waitFor(splash::isFinishing);
                // On either failure the indicator is hidden, the server_error toast is shown, the
                // logo stays invisible, nothing is started and the splash finishes.
                assertEquals(View.GONE, splash.findViewById(R.id.loading_indicator).getVisibility());
                assertEquals(splash.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
                assertEquals(View.INVISIBLE, splash.findViewById(R.id.logo_cont).getVisibility());
                assertNull(AppTestSupport.nextStartedActivity());
            } finally {
                API.rebuild(true, app());
            }
        }
    }

    @Test
    public void a401IsSentOnceMoreAndThenGoesBackToTheCaller() throws Exception {
        // Counts how many requests reach the 401 answerer.
        AtomicInteger hits = new AtomicInteger();
        API.retrofitBuildWithInterceptor(AppTestSupport.answering(401, hits), app());
        try {
            // A single synchronous call: the client sends it once more after the first 401 and
            // then hands the 401 back, so the answerer sees two requests.
            assertEquals(401, API.<ApiInterface>getClient().ping("", "DATA").execute().code());
            assertEquals(2, hits.get());
        } finally {
            API.rebuild(true, app());
        }
    }

    @Test
    public void aLocationGrantInTheSplashChecksGpsAndAsksTheServerAgain() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Fine location is requested with request code 1 as the splash is built, and the grants
        // below answer with that code.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, shadowOf(splash).getLastRequestedPermission().requestCode);
        View indicator = splash.findViewById(R.id.loading_indicator);
        // The first server exchange has to end before the grant is given.
        waitFor(() -> indicator.getVisibility() == View.GONE);

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        splash.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // A grant shows the indicator again at once, a new server request, which ends without
        // closing the splash.
        assertEquals(View.VISIBLE, indicator.getVisibility());
        waitFor(() -> indicator.getVisibility() == View.GONE);
        assertFalse(splash.isFinishing());
    }

    @Test
    public void aRefusedLocationOrGpsClosesTheSplashWithItsToast() throws Exception {
        SplashScreenActivity refused = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // A denial gives its toast and finishes the splash.
        refused.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied. app cannot work", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());

        // With GPS off the location settings open, and the answer is read when the user comes back.
        ShadowLocationManager locations = shadowOf(app().getSystemService(LocationManager.class));
        // GPS is off for the next splash, so a granted permission leads to the location settings.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SplashScreenActivity noGps = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        noGps.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent settings = gpsSettings(noGps);
        assertFalse(noGps.isFinishing());
        // The splash reads the GPS state on return rather than the result code: RESULT_CANCELED
        // with GPS still off gives the GPS disabled toast and finishes.
        shadowOf(noGps).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("GPS disabled. app cannot work", ShadowToast.getTextOfLatestToast());
        assertTrue(noGps.isFinishing());

        SplashScreenActivity gpsTurnedOn = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        View indicator = gpsTurnedOn.findViewById(R.id.loading_indicator);
        waitFor(() -> indicator.getVisibility() == View.GONE);
        gpsTurnedOn.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // GPS is turned on while settings are open, so even a canceled return starts the server
        // request again.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(gpsTurnedOn).receiveResult(gpsSettings(gpsTurnedOn), Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertFalse(gpsTurnedOn.isFinishing());
    }

    /**
     * Takes the intents started for result, in order, until it reaches the location source
     * settings one.
     */
    private static Intent gpsSettings(SplashScreenActivity splash) {
        Intent started;
        do {
            started = shadowOf(splash).getNextStartedActivityForResult().intent;
        } while (!Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(started.getAction()));
        return started;
    }

    @Test
    public void locationFixesAreStoredForTheHelloAndLoginPayloads() throws Exception {
        // The permission is granted before LoginActivity is built, so the login screen can receive
        // location fixes.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setTime(System.currentTimeMillis());
        // The fix carries the current wall-clock and elapsed-realtime stamps.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(fix);
        // Idling hands the simulated fix to listeners on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // The hello payload built afterwards carries the fix's coordinates as strings.
        JSONObject hello = new JSONObject(JsonHelper.getHelloJson(API_KEY, login));
        assertEquals("52.52", hello.getString("latitude"));
        assertEquals("13.405", hello.getString("longitude"));
    }

    @Test
    public void aKnownApiKeyLeadsToTheLoginForm() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        loginForm(login, API_KEY);
        // A key the server knows is stored in APICache.
        assertEquals(API_KEY, APICache.getAPIKey(app()));
    }

    @Test
    public void anUnknownApiKeyShowsTheServersTextAndIsForgotten() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Fragment keyScreen = enterApiKey(login, "UNKNOWN-KEY-0000");
        waitFor(() -> "Unknown API key".equals(ShadowToast.getTextOfLatestToast()));
        // An unknown key is refused with the server's text, the stored key is emptied and the key
        // screen stays.
        assertEquals("", APICache.getAPIKey(app()));
        assertEquals(keyScreen, AppTestSupport.shown(login, R.id.login_cont));
    }

    @Test
    public void theRightUserOpensMain() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signInWith(loginForm(login, API_KEY), USER, PASSWORD);
        assertEquals(MainActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordShowsTheServersTextAndStays() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Fragment form = loginForm(login, API_KEY);
        signInWith(form, USER, "wrong");
        waitFor(() -> "Wrong user or password".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password keeps the form in place and starts nothing.
        assertNull(AppTestSupport.nextStartedActivity());
        assertEquals(form, AppTestSupport.shown(login, R.id.login_cont));

        // The refused login still brought the next message token: a second try goes through.
        signInWith(form, USER, PASSWORD);
        assertEquals(MainActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusalThatComesAfterTheUserLeftTheScreenIsStillTold() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Fragment form = loginForm(login, API_KEY);
        signInWith(form, USER, "wrong");
        // The help link replaces the form before the refusal comes back, and the toast has to be
        // shown all the same.
        form.getView().findViewById(R.id.need_help_login).performClick();
        waitFor(() -> ShadowToast.showedToast("Wrong user or password"));

        // With the stored key cleared, the next LoginActivity is expected to open on the key
        // screen.
        APICache.clearApi(app());
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Fragment keyScreen = enterApiKey(again, "UNKNOWN-KEY-0000");
        keyScreen.getView().findViewById(R.id.need_help).performClick();
        waitFor(() -> ShadowToast.showedToast("Unknown API key"));
    }

    @Test
    public void storedKeyAndUserSignInByThemselves() throws Exception {
        // All the checking here is inside AppTestSupport.signIn.
        AppTestSupport.signIn();
    }

    @Test
    public void aStoredSessionPingsAndOpensMain() throws Exception {
        AppTestSupport.signIn();
        // Once the key is reset to APICache.DEFAULT, the stored session is what the new
        // LoginActivity has to go on: it pings and starts MainActivity.
        APICache.saveAPIKey(app(), APICache.DEFAULT);
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(MainActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedPingShowsTheServersTextAndWaitsOnTheKeyScreen() throws Exception {
        // A stored session with a stale token and an unknown cookie makes the start-up ping fail
        // with No session; the key screen waits and nothing is started.
        APICache.saveSessionKey(app(), "MDEyMzQ1Njc4OWFiY2RlZg==");
        APICache.saveMessageToken(app(), "stale");
        APICache.saveCookie(app(), "SESSIONID=gone");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> "No session".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AppTestSupport.shown(login, R.id.login_cont) instanceof ApiKeyFragment);
        assertNull(AppTestSupport.nextStartedActivity());

        // An HTTP error from the ping stops the loading too.
        ActivityController<LoginActivity> again = Robolectric.buildActivity(LoginActivity.class).create();
        API.retrofitBuildWithInterceptor(AppTestSupport.answering(500, new AtomicInteger()), app());
        try {
            View keyScreen = waitForFragment(again.start().resume().get(), R.id.login_cont, ApiKeyFragment.class).getView();
            waitFor(() -> keyScreen.findViewById(R.id.loading_indicator).getVisibility() == View.GONE);
        } finally {
            API.rebuild(true, app());
        }
    }

    @Test
    public void aSessionLostBeforeTheLoginShowsTheServersTextAtEachLoginStep() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Fragment form = loginForm(login, API_KEY);
        // The cookie is broken after the form is reached, so the login call loses its session and
        // the form stays.
        APICache.saveCookie(app(), "SESSIONID=gone");
        signInWith(form, USER, PASSWORD);
        waitFor(() -> "No session".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(form, AppTestSupport.shown(login, R.id.login_cont));

        // The key screen signs the stored user in after its hello.
        ShadowToast.reset();
        // Key reset to DEFAULT and an empty cookie: the new activity opens on the key screen with
        // no session.
        APICache.saveAPIKey(app(), APICache.DEFAULT);
        APICache.clear(app());
        APICache.saveCookie(app(), "");
        LoginActivity keyLogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Fragment keyScreen = enterApiKey(keyLogin, API_KEY);
        // The hello sent for the key opens a session, which is lost before the login that follows
        // it.
        loseTheSessionOfTheHello();
        waitFor(() -> "No session".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(keyScreen, AppTestSupport.shown(keyLogin, R.id.login_cont));

        // A stored key and user sign in at the start.
        ShadowToast.reset();
        APICache.saveCookie(app(), "");
        // The activity is created but not resumed, so the session can be lost before the stored
        // key and user are sent.
        ActivityController<LoginActivity> start = Robolectric.buildActivity(LoginActivity.class).create();
        loseTheSessionOfTheHello();
        waitForFragment(start.start().resume().get(), R.id.login_cont, LoginFragment.class);
        assertEquals("No session", ShadowToast.getTextOfLatestToast());
        assertNull(AppTestSupport.nextStartedActivity());
    }

    /**
     * Waits, without running the app's callbacks, until the hello in flight has opened a session,
     * then loses that session before the app sends its login.
     */
    private static void loseTheSessionOfTheHello() throws Exception {
        // Polls every 10 ms for at most 1000 tries, about ten seconds, until the hello's answer
        // stores a cookie. Sleeping without idling keeps the app's reply handling from running
        // meanwhile.
        for (int i = 0; APICache.getCookie(app()).isEmpty(); i++) {
            assertTrue(i < 1000);
            Thread.sleep(10);
        }
        APICache.saveCookie(app(), "SESSIONID=gone");
    }

    @Test
    public void helpLinksOpenTheirAddressesInAWebView() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Fragment keyScreen = waitForFragment(login, R.id.login_cont, ApiKeyFragment.class);
        // Each link opens a WebViewFragment that loads the address from its string resource. Back
        // returns to the key screen before the next link.
        assertEquals(login.getString(R.string.help_apiKey), openedAddress(login, keyScreen, R.id.need_help));
        login.onBackPressed();
        assertEquals(login.getString(R.string.terms_help), openedAddress(login, keyScreen, R.id.terms));
        login.onBackPressed();
        assertEquals(login.getString(R.string.help_cred), openedAddress(login, loginForm(login, API_KEY), R.id.need_help_login));
    }

    @Test
    public void holdingChangeApiThreeSecondsOffersStageAndProd() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View changeApi = waitForFragment(login, R.id.login_cont, ApiKeyFragment.class).getView().findViewById(R.id.change_api);

        // A one-second hold released early opens no dialog, even after three more seconds.
        press(changeApi, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        press(changeApi, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(ShadowDialog.getLatestDialog());

        press(changeApi, MotionEvent.ACTION_DOWN);
        // A three-second hold vibrates for 200 ms and opens a picker titled PROD.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(200, shadowOf(app().getSystemService(Vibrator.class)).getMilliseconds());
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("PROD", ((TextView) picker.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());

        // The positive button switches to stage: isProd turns false and the client's base URL
        // becomes STAGE_URL.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(APICache.isProd(app()));
        // Retrofit's request() builds the request without sending it, so its URL shows the base
        // the client now uses.
        assertTrue(API.<ApiInterface>getClient().call().request().url().toString().startsWith(API.STAGE_URL));

        // The next hello goes to stage, which knows the same keys.
        loginForm(login, API_KEY);
        // Restores the production client after the stage hello.
        API.rebuild(true, app());
    }

    /**
     * Waits for the key screen, types the key and submits it without waiting for the answer.
     */
    private static Fragment enterApiKey(LoginActivity login, String key) throws Exception {
        Fragment keyScreen = waitForFragment(login, R.id.login_cont, ApiKeyFragment.class);
        ((EditText) keyScreen.getView().findViewById(R.id.api_key_edit)).setText(key);
        keyScreen.getView().findViewById(R.id.next_btn).performClick();
        return keyScreen;
    }

    /**
     * Submits the key, then waits for the login form that an accepted key leads to.
     */
    private static Fragment loginForm(LoginActivity login, String key) throws Exception {
        enterApiKey(login, key);
        return waitForFragment(login, R.id.login_cont, LoginFragment.class);
    }

    /**
     * Fills in user and password and submits them without waiting for the answer.
     */
    private static void signInWith(Fragment form, String user, String password) {
        ((EditText) form.getView().findViewById(R.id.user_edit)).setText(user);
        ((EditText) form.getView().findViewById(R.id.password_edit)).setText(password);
        form.getView().findViewById(R.id.next_btn).performClick();
    }

    private static String openedAddress(LoginActivity login, Fragment screen, int linkId) throws Exception {
        // The link replaces the screen in login_cont with a WebViewFragment, whose root view is
        // the WebView.
        screen.getView().findViewById(linkId).performClick();
        Fragment page = waitForFragment(login, R.id.login_cont, WebViewFragment.class);
        return shadowOf((WebView) page.getView()).getLastLoadedUrl();
    }

    private static void press(View view, int action) {
        // Sends one touch event at (0, 0). Down and up are sent apart, so the hold time is
        // whatever looper time is idled in between.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0));
    }
}
