/*
 * Checks what MainActivity's start does in three cases. On a normal screen it hands the platform
 * values to the native game, keeps the screen on, and stacks an 800 by 480 overlay layout over the
 * game's GL view. On a screen that is too small it shows a quit dialog that cannot be cancelled.
 * With a failed native library it shows the load-failure dialog. In both failure cases the
 * platform values are not sent.
 */
package com.galrotix.PLTMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Build;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class StartTest extends AppTestBase {
    @Test
    public void startHandsNativeThePlatformValuesAndLaysTheOverlayOverTheGame() {
        start();
        List<String> calls = NativeCalls.all();
        assertTrue(calls.contains("SystemBundleDisplayName(PLTMobile)"));
        assertTrue(calls.contains("SystemBundleShortVersionString(1.2)"));
        assertTrue(calls.contains("SystemBundleVersion(12)"));
        assertTrue(calls.contains("SystemGetSystemVersion(" + Build.VERSION.RELEASE + ")"));
        // The platform name and touch slop depend on the environment, so only the fact that each
        // was sent exactly once is checked.
        assertEquals(1, NativeCalls.named("SystemGetPlatform").size());
        assertEquals(1, NativeCalls.named("SystemGetScaledTouchSlop").size());

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The GL view comes first, so the overlay at index 1 is drawn above it.
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertTrue(content.getChildAt(1) instanceof AbsoluteLayout);
        assertEquals(800, content.getChildAt(1).getWidth());
        assertEquals(480, content.getChildAt(1).getHeight());
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    /**
     * A 320 by 240 dp landscape screen is below the resolution the app accepts.
     */
    @Test
    @Config(qualifiers = "w320dp-h240dp-land")
    public void tooLowResolutionShowsTheQuitDialogAndSendsNoPlatformValues() {
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You have too low screen resolution", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(NativeCalls.named("SystemBundleVersion").isEmpty());
    }

    @Test
    public void failedNativeLibraryShowsTheFailLoadDialog() {
        // With the flag false, the IsDebug shadow throws UnsatisfiedLinkError as a missing library
        // would; the finally block restores it because the field is static and later tests share
        // it.
        ReflectionHelpers.setStaticField(MainActivity.class, "m_loadNativOk", false);
        try {
            start();
        } finally {
            ReflectionHelpers.setStaticField(MainActivity.class, "m_loadNativOk", true);
        }
        assertEquals("Fail load library", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(NativeCalls.named("SystemBundleDisplayName").isEmpty());
    }
}
