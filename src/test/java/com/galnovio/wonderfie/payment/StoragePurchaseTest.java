/*
 * Buys extra storage through the member profile and the payment screen against the test backend,
 * with the shared BillingService deciding whether the gateway marks an order paid. An unpaid
 * yearly order must leave a receipt marked unpaid, send no confirmation to so/StoragePayment and
 * keep the member at 1 GB. After setPaid(true), the same button finishes the screen, the server
 * records 200 GB, and the profile shows the new total while the member stays signed in.
 */
package com.galnovio.wonderfie.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import backend.BackendServer;
import billing.BillingService;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.Members;
import com.galnovio.wonderfie.member.gui.MemberProfileActivity;
import com.galnovio.wonderfie.payment.gui.WFPaymentActivity;
import com.galnovio.wonderfiepayment.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInWallpaper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInWallpaper.class)
public class StoragePurchaseTest {
    private BackendServer server;

    @Before
    public void start() throws Exception {
        server = TestSupport.server();
    }

    /**
     * BillingService is a single shared instance, so its paid flag is reset after each test.
     */
    @After
    public void unpaidGateway() {
        BillingService.getInstance().setPaid(false);
    }

    @Test
    public void thePlansAreListedAndAnOrderTheGatewayLeavesUnpaidBuysNothing() throws Exception {
        // nanoTime makes the address differ on each run, so registration never meets an existing
        // account.
        String email = "sam" + System.nanoTime() + "@example.org";
        String me = Members.register(email, "pw", "Sam");
        Members.signIn(email, "pw");
        MemberProfileActivity profile = Robolectric.buildActivity(MemberProfileActivity.class).setup().get();
        profile.findViewById(com.galnovio.wonderfiemember.R.id.layout_buy_space).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        // Robolectric only records the start, so the payment screen is built from that recorded
        // intent.
        WFPaymentActivity screen = Robolectric.buildActivity(WFPaymentActivity.class, intent).setup().get();

        ListView plans = (ListView) screen.findViewById(R.id.wf_payment_plans);
        // Position 0 is the monthly plan and position 1 the yearly plan, as the prices below show.
        Members.waitFor("the plans", () -> plans.getAdapter() != null && plans.getAdapter().getCount() == 2);
        View yearly = plans.getAdapter().getView(1, null, plans);
        assertEquals("200GB", Members.text(yearly, R.id.wf_payment_storage_size));
        assertEquals(screen.getString(R.string.wf_payment_space_per_year, "USD 49.99"),
                Members.text(yearly, R.id.wf_payment_storage_price));
        assertEquals(screen.getString(R.string.wf_payment_space_per_month, "USD 1.99"),
                Members.text(plans.getAdapter().getView(0, null, plans), R.id.wf_payment_storage_price));

        plans.performItemClick(null, 1, 0);
        // Counting confirmation hits before buying lets the later check show that the unpaid order
        // sent none.
        int confirmations = server.hitCount("so/StoragePayment");
        screen.findViewById(R.id.wf_payment_buy).performClick();
        Members.waitFor("the gateway's answer", () -> Members.text(screen.getWindow().getDecorView(), R.id.wf_payment_status)
                .equals(screen.getString(R.string.wf_payment_unpaid)));
        // The newest receipt is the one this order produced.
        JSONObject receipt = BillingService.getInstance().receipts().get(BillingService.getInstance().receipts().size() - 1);
        assertEquals("49.99", receipt.getString("amount"));
        assertEquals("unpaid", receipt.getString("status"));
        assertEquals(confirmations, server.hitCount("so/StoragePayment"));
        assertEquals(1, server.storageOf(me).getInt("StorageGb"));

        // once the person's payment goes through, the order is confirmed and the profile shows it
        BillingService.getInstance().setPaid(true);
        // The yearly plan chosen earlier is still selected, so this second tap buys it again.
        screen.findViewById(R.id.wf_payment_buy).performClick();
        Members.waitFor("the purchase", screen::isFinishing);
        assertEquals(200, server.storageOf(me).getInt("StorageGb"));
        Members.waitFor("the profile's storage", () -> Members.text(profile.getWindow().getDecorView(),
                com.galnovio.wonderfiemember.R.id.tv_space_used).endsWith("/200.0G"));
        // Buying must leave the member signed in.
        assertTrue(MemberManager.getInstance().isLoggedIn());
    }
}
