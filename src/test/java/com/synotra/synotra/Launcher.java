/*
 * Drives the app along the path a home-screen tap takes. It starts the test server, launches
 * SplashScreenActivity with a MAIN/LAUNCHER intent and waits for its logo. It then builds the
 * LoginActivity the splash starts and waits for ApiKeyFragment in login_cont. After each screen it
 * prints the activity's simple name and the texts AppTestSupport collects from its decor view.
 */
package com.synotra.synotra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.synotra.synotra.fragments.ApiKeyFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric as a launcher does, against the vendor server stand-in, and prints
 * each screen that it reaches. Not part of the test run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        AppTestSupport.startServer();
        System.out.println("Vendor server stand-in: " + System.getProperty("vendor.prod.url"));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(AppTestSupport.app(), SplashScreenActivity.class.getName());
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        AppTestSupport.waitFor(() -> splash.findViewById(R.id.logo_cont).getVisibility() == View.VISIBLE);
        print(splash);

        // Advances the paused main looper by two seconds of virtual time, the delay after which
        // the splash starts its next activity; without it waitForStartedActivity would find
        // nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Robolectric does not bring up a started activity by itself, so the intent the splash
        // started is turned into a real LoginActivity here.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, AppTestSupport.waitForStartedActivity()).setup().get();
        AppTestSupport.waitForFragment(login, R.id.login_cont, ApiKeyFragment.class);
        print(login);
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        // The texts come from the whole decor view, so toolbars and dialogs attached to the window
        // are printed with the content.
        System.out.print(AppTestSupport.texts(activity.getWindow().getDecorView()));
    }
}
