/*
 * Stand-in for com.michaelnovakjr.numberpicker.NumberPicker, an outside Android widget that no
 * package registry serves. A small working replacement written from its callers in beet.android:
 * a "-" button, a number field and a "+" button; the value stays within the range.
 */
package com.michaelnovakjr.numberpicker;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class NumberPicker extends LinearLayout implements View.OnClickListener {

    private final Button decrement;
    private final EditText input;
    private final Button increment;
    private int start;
    private int end = Integer.MAX_VALUE;
    private int current;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        decrement = addButton(context, "-");
        input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        addView(input);
        increment = addButton(context, "+");
        setCurrent(0);
    }

    private Button addButton(Context context, String text) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(this);
        addView(button);
        return button;
    }

    public void setRange(int start, int end) {
        this.start = start;
        this.end = end;
        setCurrent(current);
    }

    public void setCurrent(int value) {
        current = Math.max(start, Math.min(end, value));
        input.setText(Integer.toString(current));
    }

    public int getCurrent() {
        return current;
    }

    /** The buttons step the value; any other view commits the typed text. */
    @Override
    public void onClick(View view) {
        if (view == increment) {
            setCurrent(current + 1);
        } else if (view == decrement) {
            setCurrent(current - 1);
        } else {
            try {
                setCurrent(Integer.parseInt(input.getText().toString().trim()));
            } catch (NumberFormatException e) {
                setCurrent(current);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        decrement.setEnabled(enabled);
        input.setEnabled(enabled);
        increment.setEnabled(enabled);
    }
}
