/*
 * Shows automatic test results in a RecyclerView, one row per AutoTestItem from the list handed to
 * the constructor. The pass and fail labels are looked up once, when the adapter is constructed.
 * The output label is looked up again on every bind. Each row shows the output id, the current in
 * milliamps and a coloured verdict, and its name field is cleared.
 */
package com.peldavia.pelletburner.adaptors;

import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.model.entities.AutoTestItem;
import com.peldavia.pelletburner.R;

import java.util.ArrayList;

public class AutoTestAdapter extends RecyclerView.Adapter<AutoTestAdapter.ViewHolder> {
    /**
     * Held by reference, so later changes to the caller's list appear only after the caller
     * notifies the adapter.
     */
    private ArrayList<AutoTestItem> items;
    /**
     * These two translations are cached, so a language change after construction does not reach
     * these labels.
     */
    private String mPass;
    private String mFail;

    public AutoTestAdapter(ArrayList<AutoTestItem> items) {
        this.items = items;

        mPass = LanguageLoaderSingleton.getStringFromLanguage("lng_pass");
        mFail = LanguageLoaderSingleton.getStringFromLanguage("lng_fail");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.auto_test_list_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AutoTestItem item = items.get(position);
        // For an item with id 3 this yields the translated output label followed by " 3".
        String outputString = LanguageLoaderSingleton.getStringFromLanguage("lng_output") + " " + item.getId();
        String millisString = item.getMilliAmps()+" mA";

        holder.mId.setText(outputString);
        // Cleared on every bind so that a recycled row never keeps text from an earlier item.
        holder.mName.setText("");

        holder.mMillis.setGravity(Gravity.RIGHT);
        holder.mMillis.setText(millisString);

        // a result of 0 means the test passed
        String resultString;
        // Any non-zero result, negative or positive, counts as a failure.
        if(item.getResult() == 0)   {
            resultString = mPass;
        } else {
            resultString = mFail;
        }

        holder.mResult.setText(resultString);

        if(item.getResult() == 0)   {
            // Colour strings are parsed on every bind. The pass colour carries its own alpha byte,
            // while the fail colour is fully opaque.
            holder.mResult.setTextColor(Color.parseColor("#D9009b00"));
        } else {
            holder.mResult.setTextColor(Color.parseColor("#DE0C00"));
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public TextView mId, mName, mMillis, mResult;

        public ViewHolder(View v) {
            super(v);
            root = v;
            mId = (TextView) v.findViewById(R.id.autoTestId);
            mName = (TextView) v.findViewById(R.id.autoTestName);
            mMillis = (TextView) v.findViewById(R.id.autoTestMillis);
            mResult = (TextView) v.findViewById(R.id.autoTestResult);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
