package com.galrotix.PLTMobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

/**
 * Runs MainActivity as Android starts it, on an 800x480 landscape screen, with the native game's
 * side recorded by NativeCalls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = {NativeCalls.Main.class, NativeCalls.GooglePlus.class,
        NativeCalls.Video.class, NativeCalls.Web.class, NativeCalls.Graphics.class, NativeCalls.Alert.class})
public abstract class AppTestBase {
    protected MainActivity activity;

    @Before
    public void clearNativeCalls() {
        NativeCalls.clear();
    }

    /** Creates, starts and resumes MainActivity, then runs what it posted. */
    protected MainActivity start() {
        signApp();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Android always gives an installed app its signing certificate; Robolectric leaves it out. */
    protected static void signApp() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.galrotix.PLTMobile").signatures = new Signature[] {new Signature("0a0b0c")};
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work done on other threads; fails after 10 s. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
