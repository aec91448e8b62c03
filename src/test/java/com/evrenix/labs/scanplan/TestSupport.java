package com.evrenix.labs.scanplan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrenix.labs.scanplan.stubs.DeviceStandIn;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: the device stand-in, the app started at the welcome screen, and waiting
 * for work that other threads hand back to the main looper.
 */
public class TestSupport {

    private static DeviceStandIn standIn;

    /**
     * The stand-in (one per Robolectric sandbox), with the app's settings pointed at it and the
     * connection state cleared.
     */
    public static DeviceStandIn standIn() {
        try {
            if (standIn == null) {
                standIn = new DeviceStandIn();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        standIn.pointAppConfiguration();
        AppConfiguration.getInstance().setConnectionType(AppConfiguration.ConnectionType.UNKNOWN);
        AppConfiguration.getInstance().setUsbTetheredIpAdress("");
        standIn.requests.clear();
        return standIn;
    }

    /** MainActivity, started as the launcher starts it, once the splash has moved on. */
    public static MainActivity startAtWelcome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return activity;
    }

    /** Runs the main looper, its clock moving on, until the condition holds; fails after 20 s. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
