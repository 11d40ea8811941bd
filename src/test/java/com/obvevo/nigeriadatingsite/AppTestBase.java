/*
 * Shared setup for the app's tests: StubServers starts before each test class. Helpers pump the
 * main looper until a condition holds, make unique names, and put a new user's tokens into the
 * default preferences.
 */
package com.obvevo.nigeriadatingsite;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.StubServers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stand-in servers of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Shared by every test in the JVM, so each call of unique gets a new number even for the same
     * name.
     */
    private static int next = 0;

    @BeforeClass
    public static void startServers() throws Exception {
        StubServers.start();
    }

    // Runs the main looper, where Ion delivers its results, until the condition holds (10 s at most).
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked after each idle, so results already posted count at once.
        // Failing needs a check made after the deadline, and fail's AssertionError ends the loop.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
        }
    }

    static String unique(String name) {
        // For example, the third call in a run with "bob" gives "bob3_" followed by nanoTime
        // modulo 100000.
        return name + (++next) + "_" + System.nanoTime() % 100000;
    }

    // A new user of both stand-ins, logged in on this device as log in leaves it.
    static StubServers.User logIn(String name) {
        StubServers.User u = StubServers.createUser(unique(name), "secret");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("melon_token", u.melonToken).putString("username", u.username)
                .putString("simple_token", u.simpleToken).commit();
        return u;
    }
}
