/*
 * Runs a three-box code entry in which typing in one box moves focus to the next. When the third
 * box changes, it joins the three texts, hides the soft keyboard and passes the combined string to
 * a listener. The constructor must inflate the views before it attaches the watchers, because the
 * watchers refer to all three EditText fields. The joined code stays in a shared StringBuilder,
 * which getString reads.
 */
package com.peldavia.pelletburner.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.peldavia.pelletburner.R;

public class LockBoxes {
    View v;
    Context context;
    /**
     * The latest text of each box. Each is reset to "" just before its box changes and set again
     * during the change.
     */
    CharSequence c1 = "", c2 = "", c3 = "";
    EditText edt1, edt2,edt3;
    StringBuilder sb;
    OnNumbersEnteredListener listener;

    public LockBoxes(Context c) {
        context = c;
        inflateViews();
        makeListeners();
    }

    public void setOnNumbersEnteredListener(OnNumbersEnteredListener l) {
        listener = l;
    }

    /**
     * Public, but the constructor already calls it. A second call would add a second set of
     * watchers to each box and would also discard the code built so far.
     */
    public void makeListeners() {
        sb = new StringBuilder();

        edt1.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change moves on to the next box, including a deletion that leaves the box
                // empty.
                c1 = s;
                edt1.clearFocus();
                edt2.requestFocus();
                edt2.setCursorVisible(true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                c1 = "";
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        edt2.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                c2 = s;
                edt2.clearFocus();
                edt3.requestFocus();
                edt3.setCursorVisible(true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                c2 = "";
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        edt3.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                c3 = s;
                edt3.clearFocus();
                // The builder is emptied before the join, so it always holds only the current
                // three parts. For example, "1", "2" and "3" give "123".
                sb.setLength(0);
                sb.append(c1);
                sb.append(c2);
                sb.append(c3);

                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edt3.getWindowToken(), 0);

                // Fires on every change to the third box. The listener must be set before then, or
                // this call hits a null reference.
                listener.onNumberEnteredEntered(sb.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                c3 = "";
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Puts the first box in focus so entry starts at the left.
        edt1.requestFocus();
    }

    private void inflateViews() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with no parent, so the caller must add getBoxesView() to a container for the
        // boxes to appear.
        v = inflater.inflate(R.layout.parentlock_code_fields, null);

        edt1 = (EditText) v.findViewById(R.id.lockbox1);
        edt2 = (EditText) v.findViewById(R.id.lockbox2);
        edt3 = (EditText) v.findViewById(R.id.lockbox3);
    }

    public interface OnNumbersEnteredListener {
        void onNumberEnteredEntered(String complete);
    }

    public View getBoxesView() {
        return v;
    }

    /**
     * Returns "" until the third box has changed at least once.
     */
    public String getString() {
        return sb.toString();
    }

}
