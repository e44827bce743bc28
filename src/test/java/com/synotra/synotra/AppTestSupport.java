package com.synotra.synotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.vendor.VendorServer;
import com.sun.net.httpserver.HttpServer;
import com.synotra.synotra.Utils.APICache;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The vendor server stand-in on this machine, with the app pointed at it, and what the tests and
 * the launcher do with the app's screens.
 */
public final class AppTestSupport {

    public static final String API_KEY = "DEMO-KEY-0123456";
    public static final String USER = "cashier";
    public static final String PASSWORD = "ticket42";

    private AppTestSupport() {
    }

    /**
     * One server for the whole run: api.API reads the two addresses once.
     */
    public static void startServer() throws IOException {
        if (System.getProperty("vendor.prod.url") == null) {
            VendorServer server = new VendorServer(0, Paths.get(VendorServer.DATA_FILE));
            String base = "http://127.0.0.1:" + server.getPort();
            System.setProperty("vendor.prod.url", base + "/index.cfm/");
            System.setProperty("vendor.stage.url", base + "/stage/index.cfm/");
        }
    }

    /**
     * The address of a server on this machine that answers every request with status alone and
     * counts the requests in hits.
     */
    public static String answering(int status, AtomicInteger hits) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper, where the app's callbacks land, until the condition holds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * The next activity that the app started, leaving out permission requests, or null.
     */
    public static Intent nextStartedActivity() {
        Intent started = shadowOf(app()).getNextStartedActivity();
        while (started != null && started.getComponent() == null) {
            started = shadowOf(app()).getNextStartedActivity();
        }
        return started;
    }

    public static Intent waitForStartedActivity() throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextStartedActivity()) != null);
        return started[0];
    }

    public static Fragment shown(FragmentActivity activity, int containerId) {
        return activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    public static Fragment waitForFragment(FragmentActivity activity, int containerId, Class<?> type) throws Exception {
        waitFor(() -> type.isInstance(shown(activity, containerId)) && shown(activity, containerId).getView() != null);
        return shown(activity, containerId);
    }

    /**
     * With a stored key and user, LoginActivity signs in by itself and opens MainActivity.
     */
    public static MainActivity signIn() throws Exception {
        startServer();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        APICache.saveAPIKey(app(), API_KEY);
        APICache.saveUserName(app(), USER);
        APICache.savePassword(app(), PASSWORD);
        Robolectric.buildActivity(LoginActivity.class).setup();
        Intent main = waitForStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /**
     * The texts of the visible text views below view, one a line.
     */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
