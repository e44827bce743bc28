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
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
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

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest {

    @Before
    public void startServer() throws Exception {
        AppTestSupport.startServer();
    }

    @Test
    public void launchAsksForVersionsShowsTheLogoAndOpensLoginTwoSecondsLater() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        View logo = splash.findViewById(R.id.logo_cont);
        waitFor(() -> logo.getVisibility() == View.VISIBLE);
        assertNull(AppTestSupport.nextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(LoginActivity.class.getName(), AppTestSupport.nextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withNoServerAnsweringTheSplashStopsLoadingAndStays() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        API.retrofitBuild("http://127.0.0.1:" + closedPort + "/");
        try {
            SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            View indicator = splash.findViewById(R.id.loading_indicator);
            waitFor(() -> indicator.getVisibility() == View.GONE);

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            assertEquals(View.INVISIBLE, splash.findViewById(R.id.logo_cont).getVisibility());
            assertNull(AppTestSupport.nextStartedActivity());
            assertFalse(splash.isFinishing());
        } finally {
            API.rebuild(true, app());
        }
    }

    @Test
    public void aLocationGrantInTheSplashChecksGpsAndAsksTheServerAgain() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, shadowOf(splash).getLastRequestedPermission().requestCode);
        View indicator = splash.findViewById(R.id.loading_indicator);
        waitFor(() -> indicator.getVisibility() == View.GONE);

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        splash.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, indicator.getVisibility());
        waitFor(() -> indicator.getVisibility() == View.GONE);
        assertFalse(splash.isFinishing());
    }

    @Test
    public void aRefusedLocationOrGpsClosesTheSplashWithItsToast() {
        SplashScreenActivity refused = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        refused.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied. app cannot work", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());

        shadowOf((LocationManager) app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SplashScreenActivity noGps = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        noGps.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("GPS disabled. app cannot work", ShadowToast.getTextOfLatestToast());
        assertTrue(noGps.isFinishing());
    }

    @Test
    public void locationFixesAreStoredForTheHelloAndLoginPayloads() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject hello = new JSONObject(JsonHelper.getHelloJson(API_KEY, login));
        assertEquals("52.52", hello.getString("latitude"));
        assertEquals("13.405", hello.getString("longitude"));
    }

    @Test
    public void aKnownApiKeyLeadsToTheLoginForm() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        loginForm(login, API_KEY);
        assertEquals(API_KEY, APICache.getAPIKey(app()));
    }

    @Test
    public void anUnknownApiKeyShowsTheServersTextAndIsForgotten() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Fragment keyScreen = enterApiKey(login, "UNKNOWN-KEY-0000");
        waitFor(() -> "Unknown API key".equals(ShadowToast.getTextOfLatestToast()));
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
        assertNull(AppTestSupport.nextStartedActivity());
        assertEquals(form, AppTestSupport.shown(login, R.id.login_cont));

        // The refused login still brought the next message token: a second try goes through.
        signInWith(form, USER, PASSWORD);
        assertEquals(MainActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedKeyAndUserSignInByThemselves() throws Exception {
        AppTestSupport.signIn();
    }

    @Test
    public void aStoredSessionPingsAndOpensMain() throws Exception {
        AppTestSupport.signIn();
        APICache.saveAPIKey(app(), APICache.DEFAULT);
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(MainActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedPingShowsTheServersTextAndWaitsOnTheKeyScreen() throws Exception {
        APICache.saveSessionKey(app(), "MDEyMzQ1Njc4OWFiY2RlZg==");
        APICache.saveMessageToken(app(), "stale");
        APICache.saveCookie(app(), "SESSIONID=gone");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> "No session".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AppTestSupport.shown(login, R.id.login_cont) instanceof ApiKeyFragment);
        assertNull(AppTestSupport.nextStartedActivity());
    }

    @Test
    public void helpLinksOpenTheirAddressesInAWebView() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Fragment keyScreen = waitForFragment(login, R.id.login_cont, ApiKeyFragment.class);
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

        press(changeApi, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        press(changeApi, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(ShadowDialog.getLatestDialog());

        press(changeApi, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(200, shadowOf(app().getSystemService(Vibrator.class)).getMilliseconds());
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("PROD", ((TextView) picker.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());

        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(APICache.isProd(app()));
        assertTrue(API.<ApiInterface>getClient().call().request().url().toString().startsWith(API.BASE_URL));

        // The next hello goes to stage, which knows the same keys.
        loginForm(login, API_KEY);
        API.rebuild(true, app());
    }

    private static Fragment enterApiKey(LoginActivity login, String key) throws Exception {
        Fragment keyScreen = waitForFragment(login, R.id.login_cont, ApiKeyFragment.class);
        ((EditText) keyScreen.getView().findViewById(R.id.api_key_edit)).setText(key);
        keyScreen.getView().findViewById(R.id.next_btn).performClick();
        return keyScreen;
    }

    private static Fragment loginForm(LoginActivity login, String key) throws Exception {
        enterApiKey(login, key);
        return waitForFragment(login, R.id.login_cont, LoginFragment.class);
    }

    private static void signInWith(Fragment form, String user, String password) {
        ((EditText) form.getView().findViewById(R.id.user_edit)).setText(user);
        ((EditText) form.getView().findViewById(R.id.password_edit)).setText(password);
        form.getView().findViewById(R.id.next_btn).performClick();
    }

    private static String openedAddress(LoginActivity login, Fragment screen, int linkId) throws Exception {
        screen.getView().findViewById(linkId).performClick();
        Fragment page = waitForFragment(login, R.id.login_cont, WebViewFragment.class);
        return shadowOf((WebView) page.getView()).getLastLoadedUrl();
    }

    private static void press(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0));
    }
}
