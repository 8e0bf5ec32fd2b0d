/*
 * Tests the licence paths. One is buying through ActivityLicensePurchase, with the billing
 * client's answer switched by a static flag. Another is a licence search through RequestLicense
 * that the stub server answers with false. The last is the hand-off from the licence app through
 * ActivityLicenseRegister. The stub server is started once for the class, setUp points server_url
 * at it before each test, and a fresh PurchaseManager reports whether the licence is on.
 */
package mic.app.gastosdiarios_clasico.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import mic.app.gastosdiarios_clasico.AppRun;
import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.fragments.FragmentAgenda;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;
import mic.app.gastosdiarios_clasico.utils.RequestLicense;

@RunWith(RobolectricTestRunner.class)
public class ActivityLicenseTest {

    private static StubServerProcess server;
    private Context context;
    private PurchaseManager purchaseManager;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started without credentials; the search in licenceServerRefusesSearch gets false from
        // it.
        server = new StubServerProcess();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        new Functions(context).getSharedPreferences().edit().putString("server_url", server.url).apply();
        purchaseManager = new PurchaseManager(context);
    }

    @After
    public void tearDown() {
        // The flag is static and outlives a test, so it is set back after each one; otherwise a
        // paid answer would carry over into later purchases.
        BillingClient.testPurchased = false;
    }

    private ActivityLicensePurchase buy() {
        ActivityLicensePurchase activity = Robolectric.buildActivity(ActivityLicensePurchase.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Without an e-mail, Buy signs in first through the Google sign-in client.
        activity.findViewById(R.id.buttonPurchase).performClick();
        // The first click starts an activity for a result instead of buying; storing the e-mail
        // afterwards lets the second click reach the purchase.
        assertEquals(1002, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        purchaseManager.setUserEmail("ana@mail.com");
        activity.findViewById(R.id.buttonPurchase).performClick();
        // Runs the purchase callbacks posted to the main looper before the caller's checks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void purchaseAnswersUnpaid() {
        ActivityLicensePurchase activity = buy();
        // An unpaid answer shows a toast, keeps the licence off and leaves the buy button visible.
        assertEquals(context.getString(R.string.message_purchase_01), ShadowToast.getTextOfLatestToast());
        assertFalse(purchaseManager.isLicensed());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonPurchase).getVisibility());
    }

    @Test
    public void paidPurchaseTurnsLicenceOn() throws Exception {
        BillingClient.testPurchased = true;
        View textPurchased = buy().findViewById(R.id.textMessagePurchased);
        assertTrue(purchaseManager.isLicensed());
        // The licence is already on at this point, but the purchased text appears only after a
        // later asynchronous step, so it is polled.
        StubServerProcess.waitFor(() -> textPurchased.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, textPurchased.getVisibility());
        assertTrue(new Functions(context).isScreenPRO());

        // The app started again keeps the licence, and a licensed section opens from home.
        ActivityMain main = AppRun.launch();
        assertTrue(AppRun.open(main, R.id.buttonAgenda) instanceof FragmentAgenda);
    }

    @Test
    public void licenceServerRefusesSearch() throws Exception {
        AtomicReference<Boolean> found = new AtomicReference<>();
        // found starts as null, so waitFor can tell "no answer yet" apart from a false answer
        // delivered through the callback.
        new RequestLicense(context, false).search("ana@mail.com", found::set);
        StubServerProcess.waitFor(() -> found.get() != null);
        assertEquals(Boolean.FALSE, found.get());
        assertFalse(purchaseManager.isLicensed());
    }

    @Test
    public void licenceAppHandOffTurnsLicenceOn() {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "ana@mail.com");
        ActivityLicenseRegister activity = Robolectric.buildActivity(ActivityLicenseRegister.class, intent).setup().get();
        // Building the register activity with an ACTION_SEND text is enough for the licence and
        // the e-mail to be stored during setup.
        assertTrue(purchaseManager.isLicensed());
        assertEquals("ana@mail.com", purchaseManager.getUserEmail());
        assertEquals(context.getString(R.string.title_success), ((TextView) activity.findViewById(R.id.textTitle)).getText().toString());
    }
}
