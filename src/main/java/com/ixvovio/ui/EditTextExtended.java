/*
 * Extends the app-compat EditText so one listener can serve several fields. Every constructor
 * installs a TextWatcher whose afterTextChanged forwards the edited text together with this view,
 * so the receiver can tell which field fired.
 */
package com.ixvovio.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

/**
 * An EditText whose text-change callback also names the view that changed.
 */
public class EditTextExtended extends AppCompatEditText {

    public interface TextWatcherExtendedListener {
        void onExtendTextChanged(View view, Editable s);
    }

    private TextWatcherExtendedListener mListener;

    public EditTextExtended(Context context) {
        super(context);
        init();
    }

    public EditTextExtended(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextExtended(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called from each constructor so the watcher exists however the view is created; the listener
     * itself can be set or replaced later.
     */
    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Does nothing while no listener is set, so changes made before
                // setExtendedTextChangedListener are not reported.
                if (mListener != null) mListener.onExtendTextChanged(EditTextExtended.this, s);
            }
        });
    }

    public void setExtendedTextChangedListener(TextWatcherExtendedListener listener) {
        mListener = listener;
    }
}
