/*
 * Callback interface with three no-argument notifications for permission dialog outcomes.
 */
package com.ixvovio;

public interface PermissionDialogListener {
    void onPermissionEnabled ();
    void onPermissionPositive ();
    void onPermissionNegative ();
}
