/*
 * Builds an on-screen numeric keypad and edits its display field only through key clicks, with
 * this one object listening to every key. The constructor inflates a phone or tablet layout, wires
 * the keys and turns off keyboard input, so onClick is the only path that changes the text.
 * Callers set the decimal limit with setNumberOfDecicimals, which also arms justEntered so the
 * first key replaces any pre-filled value. They then place getView() on screen and read the result
 * from getEdt().
 */
package com.peldavia.pelletburner.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldavia.pelletburner.BaseActivity;
import com.peldavia.pelletburner.R;

public class numpad  implements View.OnClickListener {
      int numberOfDecicimals;
      TextView positiveNegative;
      LinearLayout layout;
      EditText edt;
      boolean enableNegative;
      boolean justEntered;
      View view;
    private String infoText;

    public numpad(Context context, boolean enableNegative, String infoText)
    {
        // Stored before inflateViews runs, because inflateViews reads both fields to decide
        // whether to show the sign key and the info row.
        this.enableNegative = enableNegative;
        this.infoText = infoText;
        inflateViews(context);
        // Runs after inflateViews because edt is only assigned there; with no key listener, typing
        // cannot change the field.
        edt.setKeyListener(null);
    }

    private void inflateViews(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The cast requires the context to be a BaseActivity, otherwise it throws
        // ClassCastException.
        if(((BaseActivity)context).showTabletLayout())

        {view = layoutInflater.inflate(R.layout.tablet_numpad_layout, null, false);}
        else
        {view = layoutInflater.inflate(R.layout.numpad_layout, null, false);}

        edt=(EditText)view.findViewById(R.id.displayedText);
         layout=(LinearLayout)view.findViewById(R.id.ll);
         positiveNegative = view.findViewById(R.id.positive_negative);

         // When negatives are off, the sign key gets no listener and is GONE, so it takes up no
         // space.
         if(enableNegative)
         {positiveNegative.setOnClickListener(this);}
         else
         {
             positiveNegative.setVisibility(View.GONE);
         }

            view.findViewById(R.id.button0).setOnClickListener(this);
            view.findViewById(R.id.button1).setOnClickListener(this);
            view.findViewById(R.id.button2).setOnClickListener(this);
            view.findViewById(R.id.button3).setOnClickListener(this);
            view.findViewById(R.id.button4).setOnClickListener(this);
            view.findViewById(R.id.button5).setOnClickListener(this);
            view.findViewById(R.id.button6).setOnClickListener(this);
        view.findViewById(R.id.button7).setOnClickListener(this);
        view.findViewById(R.id.button8).setOnClickListener(this);
        view.findViewById(R.id.button9).setOnClickListener(this);
        view.findViewById(R.id.buttonb).setOnClickListener(this);
        view.findViewById(R.id.buttondot).setOnClickListener(this);

        LinearLayout infoTextHolder = view.findViewById(R.id.numpad_info_holder);

        // A null infoText hides the whole info row rather than showing an empty label.
        if(infoText == null)
    {
        infoTextHolder.setVisibility(View.GONE);
    }
    else
    {
        TextView infoTextView = view.findViewById(R.id.numpad_info_text);
        infoTextView.setText(infoText);
    }
    }

    public EditText getEdt() {
        return edt;
    }

    public void setNumberOfDecicimals(int numberOfDecicimals) {
        this.numberOfDecicimals = numberOfDecicimals;
    // Zero or negative hides the dot key but keeps its space (INVISIBLE). If this is never called,
    // the limit stays 0, the dot key stays visible, and onClick ignores it.
    if(this.numberOfDecicimals<=0)
    {    view.findViewById(R.id.buttondot).setVisibility(View.INVISIBLE);}
        // Arms replace-on-first-key. It is only set here, so callers should call this after
        // filling the display.
        justEntered = true;
    }

    public View getView() {
        return view;
    }

    @Override
    public void onClick(View v) {

     // On the first key press after entering, any key except backspace and the sign toggle
        // clears the displayed text before it is handled
        if(justEntered)
        {    if(v.getId() != R.id.buttonb)
        {
            // The sign toggle keeps the pre-filled value so it can be negated. For example, "12"
            // becomes "-12" instead of being cleared.
            if(v == positiveNegative)
            {
                justEntered = false;
            }
            else
        {

            edt.setText("");
            justEntered = false;
        }}
    else
        {
            // Backspace also keeps the pre-filled value, so it trims the old text instead of
            // starting over.
            justEntered = false;
        }
        }

       // Digits are appended only while the decimal limit allows. With a limit of 1 and text
       // "2.5", the fractional part is already 1 long, so pressing 7 does nothing.
       if(checkNumberOfDecimals())
       {
           switch (v.getId()) {
               case R.id.button0:
                   edt.append("0");
                   break;
               case R.id.button1:
                   edt.append("1");
                   break;
               case R.id.button2:
                   edt.append("2");
                   break;
               case R.id.button3:
                   edt.append("3");
                   break;
               case R.id.button4:
                   edt.append("4");
                   break;
               case R.id.button5:
                   edt.append("5");
                   break;
               case R.id.button6:
                   edt.append("6");
                   break;
               case R.id.button7:
                   edt.append("7");
                   break;
               case R.id.button8:
                   edt.append("8");
                   break;
               case R.id.button9:
                   edt.append("9");
                   break;
           }
       }

        // Backspace, dot and sign are handled here whatever the decimal check returned.
        switch (v.getId()) {

            case R.id.buttonb:
                String str = edt.getText().toString();
                if (str.length() > 0) {
                    String newstr = new StringBuilder(str).deleteCharAt(str.length() - 1).toString();
                    edt.setText(newstr);

                }
                break;
            case R.id.buttondot:
                // The dot is appended only if decimals are allowed and no dot is present yet.
                if(this.numberOfDecicimals>0){
                    if (!edt.getText().toString().contains("."))
                    edt.append(".");
                }
                break;
            case R.id.positive_negative:
                String current = edt.getText().toString();
                if(current.startsWith("-"))
                {
                    // Strips the minus sign; the text only ever gets one, from the branch below.
                    edt.setText(current.replace("-", ""));
                }
                else
                {
                    edt.setText("-" + current);
                }
                break;
        }



    }

    /**
     * Returns false only when the text has a dot and the part after it is already
     * numberOfDecicimals long. For "3.14" with a limit of 2 it returns false. For "5." split drops
     * the trailing empty piece, leaving one element, so it returns true.
     */
    private boolean checkNumberOfDecimals() {
        String [] temp ;

        // Escaped because split takes a regex, where a bare dot matches any character.
        String delimiter = "\\.";

        temp = edt.getText().toString().split(delimiter);

        if(temp.length <= 1)
        {return true;}
        else if(temp[1].length() >= numberOfDecicimals)
        {return false;}
        return true;
    }
}
