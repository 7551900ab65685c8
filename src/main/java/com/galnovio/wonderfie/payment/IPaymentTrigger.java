/*
 * Callback run after a successful payment; triggers lists implementing class names, instantiated
 * reflectively.
 */
package com.galnovio.wonderfie.payment;

public interface IPaymentTrigger {

    public static final String[] triggers = new String[]{
            "com.galnovio.wonderfie.book.BookTrigger"
    };

    public void paymentSuccess();

}
