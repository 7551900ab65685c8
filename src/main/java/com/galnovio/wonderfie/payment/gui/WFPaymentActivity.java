/*
 * Three requests run through one StoragePaymentHandler. onAfterContent fills the plan list, the
 * buy button calls order with the picked plan, and order's callback charges through BillingService
 * and passes order and receipt to confirm. Every step stops at an error result and shows its
 * message. The activity finishes only after confirm has stored and broadcast the new storage info.
 */
package com.galnovio.wonderfie.payment.gui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import billing.BillingService;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.payment.PaymentTriggerLoader;
import com.galnovio.wonderfie.payment.adapter.StoragePlanAdapter;
import com.galnovio.wonderfie.payment.handler.StoragePaymentHandler;
import com.galnovio.wonderfie.payment.storage.StorageItem;
import com.galnovio.wonderfiepayment.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Buys cloud storage: lists the storage plans (plugin cache getStorageItems), places an order for
 * the chosen plan (so/StorageSo), has the payment gateway take the order's amount, and only when
 * the gateway says paid confirms the payment (so/StoragePayment). The new storage info then goes
 * out with the com.galnovio.wonderfie.action.space.purchased broadcast (extra purchase_result).
 */
public class WFPaymentActivity extends BaseActivity {
    public static final String ACTION_PURCHASED = "com.galnovio.wonderfie.action.space.purchased";

    private StoragePaymentHandler handler;
    private StoragePlanAdapter adapter;
    private List<StorageItem> plans;
    private TextView statusText;

    @Override
    protected int getLayoutId() {
        return R.layout.wf_payment_storage;
    }

    @Override
    protected String getPageName() {
        return getString(R.string.ga_payment_storage);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_payment_title);
    }

    @Override
    protected void onAfterContent(Bundle savedInstanceState) {
        handler = new StoragePaymentHandler(this);
        statusText = (TextView) findViewById(R.id.wf_payment_status);
        final ListView list = (ListView) findViewById(R.id.wf_payment_plans);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection lives in the adapter. notifyDataSetChanged redraws the rows so the
                // picked one shows.
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
                findViewById(R.id.wf_payment_buy).setEnabled(true);
            }
        });
        // Disabled until a row is picked. The click handler still checks that the adapter exists
        // and that the position is 0 or more, because before the plans load adapter is null.
        findViewById(R.id.wf_payment_buy).setEnabled(false);
        findViewById(R.id.wf_payment_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null && adapter.getSelectedPosition() >= 0) {
                    order((StorageItem) adapter.getItem(adapter.getSelectedPosition()));
                }
            }
        });
        Request request = new Request();
        request.setBackground(true);
        request.setShowProgress(true);
        handler.startRequest(2014120801, request, new ResultCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onResult(Result result) {
                // Result's flag is named the other way round: isSuccess() means an error.
                if (result.isSuccess()) {
                    // On an error the message goes to the status text. No adapter is made, so the
                    // list stays empty and buying does nothing.
                    statusText.setText(result.getMessage());
                    return;
                }
                // The data is cast to a map and its storageItems entry to the plan list. This is
                // the only place the adapter is created.
                plans = (List<StorageItem>) ((Map<String, Object>) result.getData()).get("storageItems");
                adapter = new StoragePlanAdapter(WFPaymentActivity.this, plans);
                list.setAdapter(adapter);
            }
        });
    }

    private void order(final StorageItem plan) {
        Request request = new Request(plan);
        request.setBackground(true);
        request.setShowProgress(true);
        handler.startRequest(2014120901, request, new ResultCallback() {
            @Override
            public void onResult(Result result) {
                if (result.isSuccess()) {
                    // The error message is passed through MemberUtils.getStringResource before it
                    // is shown.
                    showMessage(MemberUtils.getStringResource(result.getMessage()));
                    return;
                }
                JSONObject order = (JSONObject) result.getData();
                // The charge runs inside the order callback. It uses the order's SoNbr and
                // SoAmount, read as text, and the plan's currency.
                JSONObject receipt = BillingService.getInstance().charge(order.optString("SoNbr"),
                        order.optString("SoAmount"), plan.getCurrency());
                // Only the exact status "paid" goes on. Any other or missing status shows the
                // unpaid text in the status line and in a dialog, and the order is never
                // confirmed.
                if (!"paid".equals(receipt.optString("status"))) {
                    statusText.setText(R.string.wf_payment_unpaid);
                    showMessage(getString(R.string.wf_payment_unpaid));
                    return;
                }
                confirm(order, receipt);
            }
        });
    }

    private void confirm(JSONObject order, JSONObject receipt) {
        // The confirm payload carries the order, the gateway's receipt and the gateway's name.
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("orderInfo", order);
        data.put("paymentResult", receipt);
        data.put("payment_way", BillingService.NAME);
        Request request = new Request(data);
        request.setBackground(true);
        request.setShowProgress(true);
        handler.startRequest(2014120902, request, new ResultCallback() {
            @Override
            public void onResult(Result result) {
                if (result.isSuccess()) {
                    showMessage(MemberUtils.getStringResource(result.getMessage()));
                    return;
                }
                // If StorageInfo is missing this is null, and String.valueOf then stores and
                // broadcasts the text "null".
                JSONObject storage = ((JSONObject) result.getData()).optJSONObject("StorageInfo");
                // commit writes at once, so the value is saved before the broadcast below goes
                // out.
                WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
                        .putString("member_space", String.valueOf(storage)).commit();
                PaymentTriggerLoader.notifyPaymentSuccess();
                Bundle extra = new Bundle();
                extra.putString("purchase_result", String.valueOf(storage));
                WFApp.getInstance().broadcast(ACTION_PURCHASED, extra);
                statusText.setText(R.string.wf_payment_paid);
                // Reached only on the success path. Every error path keeps the screen open.
                finish();
            }
        });
    }

    private void showMessage(String message) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(message);
        dialog.setPositiveButton(android.R.string.ok, null);
        dialog.show();
    }
}
