/*
 * Exercises CCPlatformUtils' static calls against the Robolectric activity that AppTestBase
 * provides. Each test calls start() first, since the calls act on that activity. Device facts are
 * set through Robolectric shadows, then read back through CCPlatformUtils. Calls whose effect runs
 * later (orientation, sound) are followed by idle(), which runs the queued main-looper work before
 * the assertions. The sound test reads the static effect lists of Cocos2dxHelper.
 */
package com.galrotix.PLTMobile.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.galrotix.PLTMobile.AppTestBase;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

public class PlatformUtilsTest extends AppTestBase {
    @Test
    public void queriesReadTheDeviceAndTheManifest() {
        start();
        // The default locale is set after start(), and GetLanguage is expected to give only its
        // language code: FRANCE gives "fr", not "fr_FR".
        Locale.setDefault(Locale.FRANCE);
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        // The shadow package manager now knows this package, so appInstalledOrNot can find it;
        // "com.example.missing" is never installed and must come back false.
        shadowOf(activity.getPackageManager()).installPackage(other);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Carrier");

        assertEquals(Build.VERSION.RELEASE, CCPlatformUtils.GetSystemVersion());
        assertEquals("fr", CCPlatformUtils.GetLanguage());
        // These expected values belong to the test app's own package: its label, versionCode 12
        // and versionName 1.2.
        assertEquals("PLTMobile", CCPlatformUtils.GetBundleDisplayName());
        assertEquals("12", CCPlatformUtils.GetBundleVersion());
        assertEquals("1.2", CCPlatformUtils.GetBundleShortVersionString());
        assertTrue(CCPlatformUtils.appInstalledOrNot("com.example.other"));
        assertFalse(CCPlatformUtils.appInstalledOrNot("com.example.missing"));
        assertEquals("Carrier", CCPlatformUtils.GetCarrierName());
        assertEquals("ABC", CCPlatformUtils.ToUpper("abc"));

        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G900F");
        // The manufacturer gets a capital first letter and a space before the model: "samsung"
        // plus "SM-G900F" gives "Samsung SM-G900F".
        assertEquals("Samsung SM-G900F", CCPlatformUtils.GetDeviceName());
        // The model now starts with the manufacturer name, so it is not repeated: the model alone
        // is returned, capitalized, as "Samsung galaxy".
        ShadowBuild.setModel("samsung galaxy");
        assertEquals("Samsung galaxy", CCPlatformUtils.GetDeviceName());
    }

    @Test
    public void removeFilesEmptiesTheFolderWithItsSubfoldersAndKeepsIt() throws Exception {
        start();
        File folder = new File(activity.getFilesDir(), "downloads");
        File sub = new File(folder, "sub/deeper");
        assertTrue(sub.mkdirs());
        assertTrue(new File(folder, "a.bin").createNewFile());
        assertTrue(new File(sub, "b.bin").createNewFile());

        // With false, only the top folder's plain files go: "a.bin" is deleted, while "sub" and
        // the "b.bin" under it stay.
        CCPlatformUtils.RemoveFiles(folder.getAbsolutePath(), false);
        assertEquals("[sub]", Arrays.toString(folder.list()));
        assertTrue(new File(sub, "b.bin").exists());

        // With true, the subfolders go as well, but the folder itself must remain, as an empty
        // directory.
        CCPlatformUtils.RemoveFiles(folder.getAbsolutePath(), true);

        assertTrue(folder.isDirectory());
        assertEquals(0, folder.list().length);
    }

    @Test
    public void openUrlStartsAViewIntent() {
        start();
        CCPlatformUtils.openURL("https://example.com/news");
        // Robolectric records started activities instead of launching them, so the next recorded
        // intent shows what openURL asked for.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/news", intent.getDataString());
    }

    @Test
    public void sceneTypeChoosesTheOrientation() {
        start();
        // Scene type 1 must give sensor landscape and type 2 fixed landscape. idle() comes first
        // because the orientation is only set once queued main-looper work has run.
        CCPlatformUtils.OnSceneLoaded(1);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        CCPlatformUtils.OnSceneLoaded(2);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void playEffectPreloadsSetsTheVolumeAndPlaysOnce() {
        start();
        // These static lists live for the whole test run, so they are cleared to keep entries from
        // earlier tests out of the exact comparisons.
        Cocos2dxHelper.sPreloadedEffects.clear();
        Cocos2dxHelper.sPlayedEffects.clear();
        CCPlatformUtils.PlayEffect("Sounds/hit.ogg", 0.5f);
        idle();
        assertEquals(Arrays.asList("Sounds/hit.ogg"), Cocos2dxHelper.sPreloadedEffects);
        // A delta of 0 demands exactly 0.5.
        assertEquals(0.5f, Cocos2dxHelper.getEffectsVolume(), 0f);
        assertEquals(Arrays.asList("Sounds/hit.ogg"), Cocos2dxHelper.sPlayedEffects);
    }
}
