/*
 * Opens AdsDialog from the page with the open_subscriptions command and inspects its views. The
 * billing client's offers and purchases come from test hooks that tearDown resets. With no offers
 * the dialog shows only its error text. With offers it lists one row per offer with a period label
 * and a price, and tapping a row ends in an unpaid toast. Restore shows the current purchase with
 * its date and plan, and back closes the dialog.
 */
package taldevex.com.echo.dialog;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import taldevex.com.echo.AppHost;
import taldevex.com.echo.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdsDialogTest {

    @Before
    public void setUp() {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
        BillingClient.resetForTest();
    }

    private static Dialog openSubscriptions() throws Exception {
        AppHost.call("internal-command", "{\"command\":\"open_subscriptions\"}");
        // 100 ms of looper time lets the command reach the UI and the dialog load its offers
        // before it is fetched as the latest dialog.
        AppHost.idleFor(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AdsDialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void offer(String sku, String price, String period) throws Exception {
        // SkuDetails is built from JSON with productId, price and an ISO 8601 subscriptionPeriod
        // such as P1M or P1Y.
        BillingClient.addOfferForTest(new SkuDetails("{\"productId\":\"" + sku + "\",\"price\":\"" + price
                + "\",\"subscriptionPeriod\":\"" + period + "\"}"));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int visibility(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility();
    }

    @Test
    public void unpaidStoreHasNothingToOffer() throws Exception {
        Dialog dialog = openSubscriptions();
        assertEquals(View.VISIBLE, visibility(dialog, R.id.txt_error));
        assertEquals("Нет доступных вариантов отключения рекламы", text(dialog.getWindow().getDecorView(), R.id.txt_error));
        assertEquals(View.GONE, visibility(dialog, R.id.progressbar));
        assertEquals(View.GONE, visibility(dialog, R.id.layout_make_subscription));
    }

    @Test
    public void offersAreListedAndATappedOneEndsUnpaid() throws Exception {
        offer("sku_id_echo_one_month", "149,00 ₽", "P1M");
        offer("sku_id_echo_twelve_month", "990,00 ₽", "P1Y");
        Dialog dialog = openSubscriptions();
        assertEquals(View.VISIBLE, visibility(dialog, R.id.layout_make_subscription));
        RecyclerView recycler = dialog.findViewById(R.id.recycler);
        // Two offers give two rows. The second is the P1Y offer, shown with its year label and its
        // price as given.
        assertEquals(2, recycler.getChildCount());
        View row = recycler.getChildAt(1);
        assertEquals("1 год", text(row, R.id.txt_purchase_name));
        assertEquals("990,00 ₽", text(row, R.id.txt_purchase_price));

        row.performClick();
        AppHost.idle();
        assertEquals("Оплата не совершилась", ShadowToast.getTextOfLatestToast());
        // The dialog stays open after the failed payment.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void restoreShowsTheCurrentSubscriptionAndBackCloses() throws Exception {
        offer("sku_id_echo_one_month", "149,00 ₽", "P1M");
        Dialog dialog = openSubscriptions();
        BillingClient.addPurchaseForTest(new Purchase(
                "{\"productId\":\"sku_id_echo_one_month\",\"purchaseTime\":1614945600000,\"autoRenewing\":true}"));
        // The purchase is added after the dialog opens, so only the restore button can bring it
        // in.
        dialog.findViewById(R.id.restore_subscriptions).performClick();
        AppHost.idle();
        View current = dialog.findViewById(R.id.layout_available_subscription);
        assertEquals(View.VISIBLE, current.getVisibility());
        assertEquals(View.GONE, visibility(dialog, R.id.layout_make_subscription));
        assertEquals("Оплата совершена: 05.03.2021", text(current, R.id.txt_date_subscription));
        assertEquals("Тариф: 1 месяц", text(current, R.id.txt_your_subscription));

        dialog.findViewById(R.id.btn_back).performClick();
        AppHost.idle();
        assertFalse(dialog.isShowing());
    }
}
