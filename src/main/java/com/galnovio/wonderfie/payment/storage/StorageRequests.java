/*
 * Builds and sends the two server calls for buying storage, both under "so": StorageSo creates an
 * order for a plan, and StoragePayment reports a gateway payment for an existing order. Any
 * exception while building or sending is printed and replaced by ApiClient.errorResult, so callers
 * always get a Result back.
 */
package com.galnovio.wonderfie.payment.storage;

import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.util.CommonUtils;

public final class StorageRequests {

    public static Result buildItemRequest(StorageItem storageItem) {
        Result result;
        try {
            ApiRequest apiRequest = new ApiRequest("so", "StorageSo", true, true);
            apiRequest.addParam("ItemCode", storageItem.getItemCode());
            // The quantity comes from DefaultQty, defaulting to 1, and is sent as text such as
            // "1".
            apiRequest.addParam("Qty", "" + CommonUtils.getIntValue(storageItem.values, "DefaultQty", 1));
            apiRequest.addParam("Price", String.valueOf(storageItem.getPrice()));
            apiRequest.addParam("Currency", storageItem.getCurrency());
            result = ApiClient.request(apiRequest);
        } catch (Exception e) {
            e.printStackTrace();
            result = ApiClient.errorResult();
        }
        return result;
    }

    public static Result buildPaymentRequest(String orderId, String orderChkCode, float orderAmount, String paymentGateway, String paymentResult) {
        Result result;
        try {
            ApiRequest apiRequest = new ApiRequest("so", "StoragePayment");
            apiRequest.addParam("SoNbr", orderId);
            apiRequest.addParam("SoChkCode", orderChkCode);
            // The amount is sent in Float's text form, so 9.99f is sent as "9.99".
            apiRequest.addParam("SoAmount", String.valueOf(orderAmount));
            apiRequest.addParam("Payment", paymentGateway);
            // PaymentInfo carries the gateway's result exactly as the handler serialized it.
            apiRequest.addParam("PaymentInfo", paymentResult);
            result = ApiClient.request(apiRequest);
        } catch (Exception e) {
            e.printStackTrace();
            result = ApiClient.errorResult();
        }
        return result;
    }
}
