/*
 * Exercises MainActivity's in-app billing against Play's billing service, made resolvable and
 * bindable through the test runner's package manager and application shadows. bindPlay registers
 * the service with a two-product catalog. The tests then load products, start purchases and close
 * the purchase screen, feeding its result back through onActivityResult, and they check the calls
 * to the native side and the log. The cases are a product list with no service bound, purchases
 * that are not approved or that fail signature checks, and validation of an order the app never
 * recorded as unvalidated.
 */
package com.galrotix.PLTMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class BillingTest extends AppTestBase {
    private InAppBillingService play;

    /** Makes Play's billing service resolvable and bindable, with two products in its catalog. */
    private void bindPlay() {
        Application app = RuntimeEnvironment.getApplication();
        play = new InAppBillingService(app);
        play.addProduct("gold", "Gold", 990000, "USD");
        play.addProduct("gems", "Gems", 1990000, "EUR");
        // The bind intent names the Play package; the resolve info and the bound service both
        // answer it.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), play);
    }

    /**
     * Sends the ids, then idles until the product list callback reaches the native side.
     */
    private static void loadProducts(String... ids) {
        MainActivity.GetInAppProductIdentifiers(ids);
        await(() -> !NativeCalls.named("IABProductListReceived").isEmpty());
    }

    private void closePurchaseScreen() {
        // Takes the result the service gives for the open purchase screen and delivers it under
        // the request code the purchase used.
        Instrumentation.ActivityResult r = play.closePurchaseScreen();
        activity.onActivityResult(MainActivity.RC_REQUEST, r.getResultCode(), r.getResultData());
        idle();
    }

    /**
     * Searches log entries under every tag.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) if (item.msg.contains(text)) return true;
        return false;
    }

    @Test
    public void productListComesOnlyFromTheBillingService() {
        start();
        MainActivity.GetInAppProductIdentifiers(new String[] {"gems", "nope", "gold"});
        idle();
        // Without a bindable service, setup fails and no product list is sent.
        assertTrue(logged("Problem setting up in-app billing"));
        assertTrue(NativeCalls.named("IABProductListReceived").isEmpty());

        bindPlay();
        // The unknown id is left out, and the two known products arrive in the requested order,
        // gems with its EUR currency.
        loadProducts("gems", "nope", "gold");
        List<String> sent = NativeCalls.named("IABProductListReceived");
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).matches("IABProductListReceived\\(\\{\"productId\":\"gems\",[^}]*\"price_currency_code\":\"EUR\"[^}]*\\}, "
                + "\\{\"productId\":\"gold\",[^}]*\\}\\)"));
    }

    @Test
    public void purchaseUnpaidOrNotSignedWithTheAppKeyIsCleared() {
        bindPlay();
        start();
        loadProducts("gold");
        MainActivity.PurchaseProduct("gold", "payload-1");
        idle();
        assertEquals(MainActivity.RC_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        closePurchaseScreen();
        // A purchase that was not approved clears the registered product.
        assertEquals(1, NativeCalls.named("NativeClearRegisteredProductForPurchase").size());

        play.approve("gold");
        MainActivity.PurchaseProduct("gold", "payload-2");
        idle();
        closePurchaseScreen();
        assertEquals(2, NativeCalls.named("NativeClearRegisteredProductForPurchase").size());
        // An approved purchase still fails signature verification with response -1003, so it is
        // cleared too and no payment reaches the native side.
        assertTrue(logged("Signature verification failed for sku gold (response: -1003)"));
        assertTrue(NativeCalls.named("NativePerformPayment").isEmpty());
    }

    @Test
    public void validationOfAnOrderTheAppDoesNotHoldConsumesNothing() {
        bindPlay();
        play.addOwnedPurchase("gold", "GPA.owned");
        start();
        loadProducts("gold");
        // An order owned before start is not reported as a payment while products load.
        assertTrue(NativeCalls.named("NativePerformPayment").isEmpty());

        MainActivity.PurchaseValidated("GPA.owned", true);
        idle();
        // Validating an order that is not held as unvalidated only logs, and nothing is consumed.
        assertTrue(logged("OrderID: GPA.owned is not inside Unvalidated purchases!"));
        assertFalse(logged("Consume purchase OrderID"));
        assertTrue(play.getConsumedOrders().isEmpty());
    }
}
