/*
 * Checked exception for payment failures, with an optional message.
 */
package com.galnovio.wonderfie.payment.gateway.exception;

public final class PaymentException extends Exception {
    public PaymentException() {
    }

    public PaymentException(String message) {
        super(message);
    }
}
