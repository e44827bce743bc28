/*
 * Checks the signed-in main screen: three tabs that swap ScanditScannerFragment, ProfileFragment
 * and SettingsFragment into main_cont, the profile's privacy link and its logout and clear
 * buttons, and the settings switches that write through to APICache. Each test starts from
 * AppTestSupport.signIn, which returns a MainActivity. Each reads the outcome back from the
 * fragment in main_cont, the next started activity, toasts and APICache values. openTab and
 * assertSignedOut are shared by the tests.
 */
package com.synotra.synotra;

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

import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.synotra.synotra.Utils.APICache;
import com.synotra.synotra.fragments.ProfileFragment;
import com.synotra.synotra.fragments.ScanditScannerFragment;
import com.synotra.synotra.fragments.SettingsFragment;
import com.synotra.synotra.fragments.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void theTabsPutScannerProfileAndSettingsIntoMainCont() throws Exception {
        MainActivity main = AppTestSupport.signIn();
        // Before any tab is selected, the scanner is expected to be what main_cont shows after
        // sign-in.
        waitForFragment(main, R.id.main_cont, ScanditScannerFragment.class);
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals("Scan", tabLabel(tabs, 0));
        assertEquals("User", tabLabel(tabs, 1));
        assertEquals("Settings", tabLabel(tabs, 2));

        openTab(main, 1, ProfileFragment.class);
        openTab(main, 2, SettingsFragment.class);
        // Going back to tab 0 last shows the scanner is put back after the other two replaced it.
        openTab(main, 0, ScanditScannerFragment.class);
    }

    @Test
    public void profileShowsTheUserAndLogoutEndsTheSessionAndRestarts() throws Exception {
        MainActivity main = AppTestSupport.signIn();
        Fragment profile = openTab(main, 1, ProfileFragment.class);
        assertEquals(USER, ((TextView) profile.getView().findViewById(R.id.user_login)).getText().toString());

        profile.getView().findViewById(R.id.our_privacy).performClick();
        Fragment page = waitForFragment(main, R.id.main_cont, WebViewFragment.class);
        // The WebView is the page fragment's root view, and it must have loaded the address held
        // in the user_tab string resource.
        assertEquals(main.getString(R.string.user_tab), shadowOf((WebView) page.getView()).getLastLoadedUrl());
        // Back leaves the page, and ProfileFragment returns to main_cont, which the next step
        // waits for.
        main.onBackPressed();

        profile = waitForFragment(main, R.id.main_cont, ProfileFragment.class);
        profile.getView().findViewById(R.id.user_logout_btn).performClick();
        // A successful logout starts SplashScreenActivity, empties every stored credential and
        // finishes the main activity.
        assertEquals(SplashScreenActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        assertSignedOut();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aRefusedLogoutShowsTheServersTextAndKeepsTheSession() throws Exception {
        MainActivity main = AppTestSupport.signIn();
        Fragment profile = openTab(main, 1, ProfileFragment.class);
        // A token the server will refuse makes the logout fail with the server's own text.
        APICache.saveMessageToken(app(), "stale");
        profile.getView().findViewById(R.id.user_logout_btn).performClick();
        // The user leaves the profile before the answer comes.
        new Handler(Looper.getMainLooper()).post(main::onBackPressed);
        // The refusal still reaches a toast after the user has left the profile: no activity is
        // started, the API key stays and main keeps running.
        waitFor(() -> "Message token expired".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(AppTestSupport.nextStartedActivity());
        assertEquals(AppTestSupport.API_KEY, APICache.getAPIKey(app()));
        assertFalse(main.isFinishing());
    }

    @Test
    public void clearForgetsKeyUserAndSessionAndRestarts() throws Exception {
        MainActivity main = AppTestSupport.signIn();
        // The cache is checked right after the click with no wait, so clearing is expected to be
        // done once performClick returns.
        openTab(main, 1, ProfileFragment.class).getView().findViewById(R.id.clear_btn).performClick();
        assertSignedOut();
        assertEquals(SplashScreenActivity.class.getName(), AppTestSupport.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsShowAndStoreTheThreeSwitches() throws Exception {
        MainActivity main = AppTestSupport.signIn();
        // Charge is turned on before the settings open, so its switch has to show the stored
        // value; check-clear on and show-unclear off are what sign-in leaves.
        APICache.setCharge(app(), true);
        Fragment settings = openTab(main, 2, SettingsFragment.class);
        CompoundButton checkClear = settings.getView().findViewById(R.id.check_clear_switch);
        CompoundButton charge = settings.getView().findViewById(R.id.charge_switch);
        CompoundButton showUnclear = settings.getView().findViewById(R.id.show_unclear_switch);
        assertTrue(checkClear.isChecked());
        assertTrue(charge.isChecked());
        assertFalse(showUnclear.isChecked());

        // Each click flips its switch, and the new values are expected in APICache at once,
        // without a wait.
        checkClear.performClick();
        charge.performClick();
        showUnclear.performClick();
        assertFalse(APICache.isCheckClear(app()));
        assertFalse(APICache.isCharge(app()));
        assertTrue(APICache.isShowUnclear(app()));
    }

    private static String tabLabel(TabLayout tabs, int position) {
        // Each tab uses a custom view, and its label is the TextView with id text inside it.
        return ((TextView) tabs.getTabAt(position).getCustomView().findViewById(R.id.text)).getText().toString();
    }

    /**
     * Selects the tab, then returns the fragment once main_cont shows one of the given class.
     */
    private static Fragment openTab(MainActivity main, int position, Class<?> screen) throws Exception {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(position).select();
        return waitForFragment(main, R.id.main_cont, screen);
    }

    /**
     * Signed out means that all five stored strings are empty strings, not null.
     */
    private static void assertSignedOut() {
        assertEquals("", APICache.getAPIKey(app()));
        assertEquals("", APICache.getUserName(app()));
        assertEquals("", APICache.getPassword(app()));
        assertEquals("", APICache.getSessionKey(app()));
        assertEquals("", APICache.getMessageToken(app()));
    }
}
