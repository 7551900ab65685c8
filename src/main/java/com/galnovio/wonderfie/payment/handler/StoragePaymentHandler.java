/*
 * Dispatches request codes for the storage purchase flow. 2014120801 loads the cached plans into a
 * map under "storageItems", or returns the network-error message when no cache loads. 2014120901
 * places an order for the plan passed as request data. 2014120902 forwards the order details and
 * the gateway's payment result to the server. Any other code returns null.
 */
package com.galnovio.wonderfie.payment.handler;

import android.app.Activity;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.RequestRunner;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.payment.storage.StorageItem;
import com.galnovio.wonderfie.payment.storage.StorageRequests;
import com.galnovio.wonderfiepayment.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class StoragePaymentHandler extends RequestRunner {

    public StoragePaymentHandler(Activity activity) {
        super(activity);
    }

    /**
     * Expects a Map with "orderInfo", a JSONObject holding SoNbr, SoChkCode and SoAmount;
     * "paymentResult", whose toString is JSON; and "payment_way", a String.
     */
    private static Result parsePaymentResult(Request request) {
        Result result;
        try {
        	Map<String, Object> data = (Map<String, Object>) request.getData();
            JSONObject orderInfo = (JSONObject) data.get("orderInfo");
            // Parsing the toString form accepts either a JSON string or a JSONObject, and invalid
            // JSON throws into the catch.
            JSONObject paymentResult = new JSONObject(data.get("paymentResult").toString());
            String orderId = orderInfo.getString("SoNbr");
            String orderChkCode = orderInfo.getString("SoChkCode");
            // SoAmount is read as text, so "9.99" becomes 9.99f, and non-numeric text throws
            // NumberFormatException.
            float orderAmount = Float.valueOf(orderInfo.getString("SoAmount"));
            String paymentGateway = (String) data.get("payment_way");
            result = StorageRequests.buildPaymentRequest(orderId, orderChkCode, orderAmount, paymentGateway, paymentResult.toString());
        } catch (Exception e) {
            e.printStackTrace();
            result = new Result();
            result.setSuccess(true);
        }
        return result;
    }

    @Override
    public final Result runRequest(int resultCode, Request request) {
        Result result = null;
        switch (resultCode) {
            case 2014120801:
                result = new Result();
                // The check only tests whether CacheLoader returns a cache for the plan query.
                boolean isNetworkAvailable = StorageItem.isNetworkAvailable((BaseActivity) getActivity());
                if (isNetworkAvailable) {
                    Map reslutMap = new HashMap();
                    reslutMap.put("storageItems", StorageItem.queryItems());
                    result.setData(reslutMap);
                } else {
                    result.setSuccess(true);
                    result.setMessage(WFApp.getContext().getString(R.string.wf_basic_network_error));
                }
                break;
            case 2014120901:
                result = StorageRequests.buildItemRequest((StorageItem)request.getData());
                break;
            case 2014120902:
                result = parsePaymentResult(request);
                break;
        }
        return result;
    }
}
