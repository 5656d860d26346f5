/*
 * A composite view that edits a duration as hours, minutes, seconds and milliseconds in four
 * numeric fields inflated from a layout. Each field gets a range filter and reports text changes,
 * focus changes and editor actions back to this object. This object passes each event on to an
 * optional listener and hands over itself instead of the child field. setTimeMilliseconds splits a
 * millisecond count into the four fields, and getTimeMilliseconds adds them back, resetting any
 * unparsable field to zeros.
 */
package com.ixvovio.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvovio.R;

public class EditTextTime extends LinearLayout
        implements EditTextExtended.TextWatcherExtendedListener,
                    View.OnFocusChangeListener,
                    TextView.OnEditorActionListener{

    private final String TAG = getClass().getSimpleName();
    private EditTextExtended eteHours, eteMinutes, eteSeconds, eteMillisecons;
    private EditorActionListener mEditorActionListener;
    private TextTimeWacherListener mWatchListener = null;
    private TextTimeFocusChangeListener mFocusListener = null;

    public interface TextTimeFocusChangeListener {
        void onFocusChange(View v, boolean hasFocus);
    }

    public interface EditorActionListener {
        boolean onEditorAction(EditTextTime editTextTime, TextView v, int actionId, KeyEvent event);
    }

    public EditTextTime(Context context){
        super(context);
        init();
    }

    public EditTextTime(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextTime(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        // Inflating attaches the layout's children to this view, so it must come before the
        // findViewById calls below.
        inflate(getContext(), R.layout.edit_text_time, this);
        eteHours = (EditTextExtended) findViewById(R.id.ettHours);
        // Hours accept 0 to 23; minutes and seconds below accept 0 to 59 and milliseconds 0 to
        // 999.
        eteHours.setFilters(new InputFilter[]{new InputFilterIntMinMaxTwoZeroCheck(0,23)});
        eteHours.setInputType(InputType.TYPE_CLASS_NUMBER);
        eteHours.setExtendedTextChangedListener(this);
        eteHours.setOnFocusChangeListener(this);
        eteHours.setOnEditorActionListener(this);
        eteMinutes = (EditTextExtended) findViewById(R.id.ettMinutes);
        eteMinutes.setFilters(new InputFilter[]{new InputFilterIntMinMaxTwoZeroCheck(0,59)});
        eteMinutes.setInputType(InputType.TYPE_CLASS_NUMBER);
        eteMinutes.setExtendedTextChangedListener(this);
        eteMinutes.setOnFocusChangeListener(this);
        eteMinutes.setOnEditorActionListener(this);
        eteSeconds = (EditTextExtended) findViewById(R.id.ettSeconds);
        eteSeconds.setFilters(new InputFilter[]{new InputFilterIntMinMaxTwoZeroCheck(0,59)});
        eteSeconds.setInputType(InputType.TYPE_CLASS_NUMBER);
        eteSeconds.setExtendedTextChangedListener(this);
        eteSeconds.setOnFocusChangeListener(this);
        eteSeconds.setOnEditorActionListener(this);
        eteMillisecons = (EditTextExtended) findViewById(R.id.ettMilliseconds);
        eteMillisecons.setFilters(new InputFilter[]{new InputFilterIntMinMaxThreeZeroCheck(0,999)});
        eteMillisecons.setInputType(InputType.TYPE_CLASS_NUMBER);
        eteMillisecons.setExtendedTextChangedListener(this);
        eteMillisecons.setOnFocusChangeListener(this);
        eteMillisecons.setOnEditorActionListener(this);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // The listener receives this composite view, not the field whose focus changed.
        if (mFocusListener != null)
            mFocusListener.onFocusChange(this, hasFocus);
    }

    public void setFocusChangedListener(TextTimeFocusChangeListener listener){
        mFocusListener = listener;
    }

    public void setTextTimeChangedListener(TextTimeWacherListener listener){
        mWatchListener = listener;
    }

    public void setEditorActionListener(EditorActionListener listener){
        mEditorActionListener = listener;
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        if (mEditorActionListener != null)
            return mEditorActionListener.onEditorAction(this, textView, i, keyEvent);
        // Returning false when no listener is set leaves the action to the field's default
        // handling.
        return false;
    }

    /**
     * Each remainder is subtracted before the next modulus, so the hours come from an exact
     * division. For 3723456 ms this gives ms = 456, second = 3000, minute = 120000 and hours = 1,
     * shown as 01, 02, 03 and 456.
     */
    public void setTimeMilliseconds(long millis){
        long ms       = millis % 1000;
        millis -= ms;
        long second   = millis % (60 * 1000);
        millis -= second;
        long minute   = millis % (60 * 60 * 1000);
        long hours    = (millis - minute)/(60 * 60 * 1000);
        eteHours.setText(String.format("%02d", hours));
        eteMinutes.setText(String.format("%02d", minute/(60 * 1000)));
        eteSeconds.setText(String.format("%02d", second / 1000));
        eteMillisecons.setText(String.format("%03d", ms));
    }

    /**
     * An empty or non-numeric field adds nothing and is rewritten to zeros. The long constants
     * keep the hour and minute products in long arithmetic, and 01:02:03.456 returns 3723456.
     */
    public long getTimeMilliseconds(){
        long millis = 0;
        try {
            millis += (60 * 60 * 1000L) * Integer.parseInt(eteHours.getText().toString());
        } catch (NumberFormatException e){
            eteHours.setText("00");
        }
        try {
            millis += (60 * 1000L) * Integer.parseInt(eteMinutes.getText().toString());
        } catch (NumberFormatException e){
            eteMinutes.setText("00");
        }
        try {
            millis += 1000 * Integer.parseInt(eteSeconds.getText().toString());
        } catch (NumberFormatException e){
            eteSeconds.setText("00");
        }
        try {
            millis += Integer.parseInt(eteMillisecons.getText().toString());
        } catch (NumberFormatException e){
            eteMillisecons.setText("000");
        }
        return millis;
    }


    @Override
    public void onExtendTextChanged(View view, Editable editable) {
        // Fires for a change in any of the four fields.
        if(mWatchListener != null){
            mWatchListener.onTextChanged(this);
        }
    }

    interface TextTimeWacherListener {
        void onTextChanged(View view);
    }

}
