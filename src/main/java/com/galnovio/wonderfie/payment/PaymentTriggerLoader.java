/*
 * Creates each class named in IPaymentTrigger.triggers by reflection through its no-argument
 * constructor and calls paymentSuccess; a failure for one name is printed and the loop moves on to
 * the next.
 */
package com.galnovio.wonderfie.payment;

public final class PaymentTriggerLoader {
    public static void notifyPaymentSuccess() {
        String[] triggers = IPaymentTrigger.triggers;
        for (String trigger : triggers) {
            try {
                ((IPaymentTrigger) Class.forName(trigger).newInstance()).paymentSuccess();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
