/*
 * Callback that receives an Effect from an effect dialog's OK click.
 */
package com.ixvovio.effects;

public interface DialogClickListener {
    void onEffectDialogOkClick(Effect effect);
}
