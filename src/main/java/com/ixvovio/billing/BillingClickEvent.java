/*
 * Immutable holder for one message string, set once at construction.
 */
package com.ixvovio.billing;

public class BillingClickEvent {
    public final String message;


    public BillingClickEvent(String message) {
        this.message = message;
    }
}
