/*
 * Tests Google Plus sign-in through CCPlatformUtils, with accounts and tokens held in the shadowed
 * AccountManager and Play services present only while their package is installed. Results reach
 * the native side as logged-in, logged-out, cancel and error calls, which the tests read from
 * NativeCalls. The first test walks through login, logout, a silent attempt after logout, a
 * granted retry, and a retry after Play services are removed. The second covers login with no
 * account and login with no Play services at all.
 */
package com.galrotix.PLTMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.galrotix.PLTMobile.extensions.CCPlatformUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class GooglePlusTest extends AppTestBase {
    /**
     * Token type under which tokens are stored and looked up; it is also passed to the account
     * chooser intent compared below.
     */
    static final String SCOPE = "oauth2:https://www.googleapis.com/auth/plus.login profile https://www.googleapis.com/auth/plus.me";
    static final Account ME = new Account("me@gmail.com", "com.google");

    /**
     * An installed package under the Play services name is what makes them count as available in
     * these tests.
     */
    static void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void loginLogoutSilentAuthentication() {
        installPlayServices();
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(am).addAccount(ME);
        // With an account and a token under SCOPE, login completes without asking the user.
        am.setAuthToken(ME, SCOPE, "tok1");
        start();
        CCPlatformUtils.LoginIntoGooglePlus();
        await(() -> !NativeCalls.named("NativeOnSessionLoggedIn").isEmpty());
        assertEquals("[NativeOnSessionLoggedIn(tok1, me@gmail.com)]", NativeCalls.named("NativeOnSessionLoggedIn").toString());

        CCPlatformUtils.LogoutFromGooglePlus();
        idle();
        // Logout reports once to the native side.
        assertEquals("[NativeOnSessionLoggedOut()]", NativeCalls.named("NativeOnSessionLoggedOut").toString());

        // The old token is invalidated, so the user is asked again; cancelling reports cancel.
        NativeCalls.clear();
        CCPlatformUtils.TryGooglePlusSilentAuthentication("tok1", "me@gmail.com");
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The request is compared, by component only, with the standard account chooser intent for
        // this account and SCOPE.
        assertEquals(AccountManager.newChooseAccountIntent(ME, null, new String[]{"com.google"}, null, SCOPE, null, null)
                .getComponent(), ask.getComponent());
        // Cancelling with request code 1 reports only a cancel.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals("[NativeOnSessionCancel()]", NativeCalls.all().toString());

        // Granted: the silent path logs in with the new token.
        am.setAuthToken(ME, SCOPE, "tok2");
        CCPlatformUtils.TryGooglePlusSilentAuthentication("tok1", "me@gmail.com");
        await(() -> !NativeCalls.named("NativeOnSessionLoggedIn").isEmpty());
        // Nothing else reached the native side between the cancel and this login.
        assertEquals("[NativeOnSessionCancel(), NativeOnSessionLoggedIn(tok2, me@gmail.com)]", NativeCalls.all().toString());

        // Play services gone since the start: their error dialog is shown and native hears an error.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.google.android.gms");
        CCPlatformUtils.TryGooglePlusSilentAuthentication("tok2", "me@gmail.com");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Get Google Play services", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("[NativeOnSessionError()]", NativeCalls.named("NativeOnSessionError").toString());
    }

    @Test
    public void noAccountOpensChooserAndNoPlayServicesIsUnsupported() {
        installPlayServices();
        start();
        CCPlatformUtils.LoginIntoGooglePlus();
        idle();
        // With no account, login launches an intent sender request instead of reporting a result.
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals("[NativeOnSessionCancel()]", NativeCalls.named("NativeOnSessionCancel").toString());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.google.android.gms");
        // A fresh activity started without Play services shows a toast instead of starting
        // sign-in.
        start();
        CCPlatformUtils.LoginIntoGooglePlus();
        idle();
        assertEquals("Google Play Service Unsupported", ShadowToast.getTextOfLatestToast());
    }
}
