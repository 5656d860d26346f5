/*
 * Callback interface with one method that takes no arguments and returns nothing.
 */
package com.ixvovio.billing;

public interface UpdateUiListener {

    public void update();
}
