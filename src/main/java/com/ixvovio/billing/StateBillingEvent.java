/*
 * Immutable holder for one message string, set once at construction.
 */
package com.ixvovio.billing;

public class StateBillingEvent {
    public final String message;


    public StateBillingEvent(String message) {
        this.message = message;
    }
}
