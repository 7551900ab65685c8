/*
 * Stand-in for the payment gateway (a billing service) through which the app's storage plans are
 * paid; the real gateway can't be had here. charge() asks it to take an order's amount and answers
 * with the gateway's receipt (JSON: gateway, orderId, amount, currency, status "paid" or "unpaid",
 * transaction). It answers unpaid: no money is taken here. Only a test's own call to
 * setPaid(true), standing for a person whose payment goes through, makes later charges paid.
 */
package billing;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class BillingService {
    public static final String NAME = "standin-gateway";
    private static final BillingService instance = new BillingService();

    private final List<JSONObject> receipts = new ArrayList<JSONObject>();
    private boolean paid;

    private BillingService() {
    }

    public static BillingService getInstance() {
        return instance;
    }

    public synchronized JSONObject charge(String orderId, String amount, String currency) {
        try {
            JSONObject receipt = new JSONObject().put("gateway", NAME).put("orderId", orderId).put("amount", amount)
                    .put("currency", currency).put("status", paid ? "paid" : "unpaid")
                    .put("transaction", paid ? "T" + (receipts.size() + 1) : "");
            receipts.add(receipt);
            return new JSONObject(receipt.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** For tests only: whether the charges that follow go through. */
    public synchronized void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** The receipts given so far, oldest first. */
    public synchronized List<JSONObject> receipts() {
        return new ArrayList<JSONObject>(receipts);
    }
}
