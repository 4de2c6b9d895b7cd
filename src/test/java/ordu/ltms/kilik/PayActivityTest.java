/*
 * Robolectric tests of the purchase flow against a local HamrahPayServer. HamrahPay.ROOT is
 * pointed at it before each test, and it is restored after each test together with PayName and
 * Verification. Each test opens PayActivity through the menu's pay row, taps the pay button, then
 * idles the main looper until an activity starts or a toast appears, since the results arrive
 * asynchronously. The tests cover permission requests, the payment page address, verification when
 * the page closes, choosing an email account, server error codes shown in toasts, missing network
 * and refused permissions.
 */
package ordu.ltms.kilik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.GalbeLix.HamrahPay;
import com.GalbeLix.HamrahPayServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {

    /**
     * These are expected in this exact order, since assertArrayEquals compares position by
     * position.
     */
    static final String[] PERMISSIONS = {Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE};
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The original values are kept so that stopServer can restore the statics that the tests
     * change.
     */
    final String root = HamrahPay.ROOT;
    final String sku = Extensions.PayName;
    HamrahPayServer server;

    @Before
    public void startServer() throws Exception {
        server = new HamrahPayServer();
        HamrahPay.ROOT = server.root();
    }

    @After
    public void stopServer() {
        server.stop();
        HamrahPay.ROOT = root;
        Extensions.PayName = sku;
        // These statics outlive a test in the same process, so they must be reset here to keep
        // later tests independent.
        Extensions.Verification = "device_verification";
    }

    /** Opens the purchase from the menu's pay row and taps its button. */
    PayActivity openAndPay(boolean granted) throws Exception {
        // Granting beforehand skips the permission request; leaving them ungranted makes
        // PayActivity ask for them.
        if (granted)
            shadowOf(app).grantPermissions(PERMISSIONS);
        Host.prepare(true);
        Intent intent = PageActivityTest.tap(Host.launch().get(), R.id.menu, 1);
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
        pay.findViewById(R.id.pay_loading).performClick();
        return pay;
    }

    static Intent waitForPaymentPage(final PayActivity pay) throws Exception {
        Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek does not consume the intent, so the loop can keep polling; the following
                // getNextStartedActivity then takes it.
                return shadowOf(pay).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(pay).getNextStartedActivity();
    }

    static String waitForToast() throws Exception {
        Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.shownToastCount() > 0;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    static boolean bought(Context context) {
        // Reads the same flag that Config.setPayOK writes.
        return context.getSharedPreferences("pay", Context.MODE_PRIVATE).getBoolean("payOK", false);
    }

    @Test
    public void devicePurchaseVerifiesWhenPaymentPageCloses() throws Exception {
        final PayActivity pay = openAndPay(false);
        assertArrayEquals(PERMISSIONS, shadowOf(pay).getLastRequestedPermission().requestedPermissions);
        // Robolectric records the permission request as a started activity with this action;
        // consuming it lets waitForPaymentPage see the payment page next.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(pay).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(PERMISSIONS);
        pay.onRequestPermissionsResult(123, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent page = waitForPaymentPage(pay);
        String payCode = page.getStringExtra("PayCode");
        ActivityController<PayActivityHamrahPay> web = Robolectric.buildActivity(PayActivityHamrahPay.class, page).setup();
        WebView webView = (WebView) ((ViewGroup) web.get().findViewById(android.R.id.content)).getChildAt(0);
        // The page address is the server root plus "cart/app/pay_v2/" plus the code the request
        // returned.
        assertEquals(server.root() + "cart/app/pay_v2/" + payCode, shadowOf(webView).getLastLoadedUrl());

        // Closing the page before the code is paid yields a toast starting with -5, and no
        // purchase is recorded.
        web.get().finish();
        assertTrue(waitForToast().startsWith("-5 : "));
        assertFalse(bought(pay));

        server.markPaid(payCode);
        // After the code is marked paid, a second page closing verifies again; the flag is set,
        // the label changes, and only the close button remains.
        Robolectric.buildActivity(PayActivityHamrahPay.class, page).setup().get().finish();
        Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bought(pay);
            }
        });
        assertEquals("خرید موفق", ((TextView) pay.findViewById(R.id.pay_lable)).getText().toString());
        assertEquals(View.GONE, pay.findViewById(R.id.pay_loading).getVisibility());
        assertEquals(View.VISIBLE, pay.findViewById(R.id.pay_close).getVisibility());
    }

    @Test
    public void paidBeforeIsVerifiedAtOnceAndCloses() throws Exception {
        PayActivity first = openAndPay(true);
        // The first code is paid without closing its page, so the next opening verifies at once,
        // shows success and finishes.
        server.markPaid(waitForPaymentPage(first).getStringExtra("PayCode"));
        final PayActivity again = openAndPay(true);
        assertTrue(waitForToast().startsWith("خرید موفق"));
        assertTrue(again.isFinishing());
        assertTrue(bought(again));
    }

    @Test
    public void emailVerificationOffersAccountsOrAsksToAddOne() throws Exception {
        Extensions.Verification = "email_verification";
        PayActivity pay = openAndPay(true);
        // In email mode with no accounts, the first tap only shows this message.
        assertEquals("هیچ ایمیلی در اندروید شما ثبت نشده است\nابتدا با یک ایمیل معتبر در اندروید وارد شوید.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(AccountManager.get(app)).addAccount(new Account("reader@example.com", "com.google"));
        pay.findViewById(R.id.pay_loading).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // With one Google account, the chooser lists it followed by an entry for adding a new one;
        // picking the account leads on to the payment page.
        assertArrayEquals(new CharSequence[]{"reader@example.com", "+ ایمیل جدید"}, shadowOf(chooser).getItems());
        shadowOf(chooser).clickOnItem(0);
        assertTrue(waitForPaymentPage(pay).getStringExtra("PayCode") != null);
    }

    @Test
    public void serverErrorsShowCodeAndMessageAndUnreachableRetriesOnce() throws Exception {
        // An empty SKU makes the server answer with a toast starting with -8.
        Extensions.PayName = "";
        openAndPay(true);
        assertTrue(waitForToast().startsWith("-8 : "));

        Extensions.PayName = sku;
        server.stop();
        ShadowToast.reset();
        PayActivity pay = openAndPay(true);
        HamrahPay first = pay.hamrahPay;
        // With the server stopped, the request fails with -3. The test expects a new HamrahPay
        // instance, exactly one toast and no progress dialog left showing.
        assertTrue(waitForToast().startsWith("-3 : "));
        assertEquals(1, ShadowToast.shownToastCount());
        assertNotSame(first, pay.hamrahPay);
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
    }

    @Test
    public void noNetworkClosesAndRefusedPermissionsStop() throws Exception {
        PayActivity pay = openAndPay(false);
        // Denied results only show a toast and go no further.
        pay.onRequestPermissionsResult(123, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("دسترسی های لازم برای پرداخت در تنظیمات فعال نشد.", ShadowToast.getTextOfLatestToast());

        // With no active network, a freshly created PayActivity shows a toast and finishes at
        // once.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        assertEquals("اینترنت متصل نیست", ShadowToast.getTextOfLatestToast());
        assertTrue(pay.isFinishing());
    }
}
