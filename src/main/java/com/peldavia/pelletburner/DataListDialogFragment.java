/*
 * Shows a single-choice list of strings in an alert dialog and reports the chosen row index when
 * OK is pressed. onCreateDialog reads the list, title and current value from the fragment
 * arguments, inflates a phone or tablet layout, and preselects the row equal to the current value.
 * Row clicks only update dataPosition. The OK handler passes that index to the listener set
 * through setDataDialogListener, or, when none was set, to the hosting activity cast to
 * DataDialogListener.
 */
package com.peldavia.pelletburner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.peldavia.common.utils.LanguageLoaderSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataListDialogFragment extends DialogFragment
{
    /**
     * Optional callback; when it is null the host activity must implement DataDialogListener, or
     * the cast in the OK handler fails.
     */
    DataDialogListener dataDialogListener;
    String[] data;
    String title;
    String currentValue;
    String currentValueWithHeader;
    /**
     * Index reported on OK; starts at 0, so pressing OK with no click and no match for
     * currentValue reports the first row.
     */
    int dataPosition = 0;
    TextView currentText;
    ListView list;

    public void setDataDialogListener(DataDialogListener dataDialogListener)
    {
        this.dataDialogListener = dataDialogListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        super.onCreateDialog(savedInstanceState);

        View view;

        // The host activity must be a BaseActivity, which decides between the tablet and phone
        // layouts here and for the rows below.
        if (((BaseActivity) getActivity()).showTabletLayout())
        {
            view = getActivity().getLayoutInflater().inflate(R.layout.tablet_country_dialog_fragment, null);
        }
        else
        {
            view = getActivity().getLayoutInflater().inflate(R.layout.country_dialog_fragment, null);
        }

        list = (ListView) view.findViewById(R.id.dialoglist);
        currentText = (TextView) view.findViewById(R.id.txtCurrent);

        // Arguments must be set with the keys "data", "title", "currentValue" and
        // "currentValueWithHeader" before the dialog is shown.
        data = getArguments().getStringArray("data");
        title = getArguments().getString("title");
        currentValue = getArguments().getString("currentValue");
        currentValueWithHeader = getArguments().getString("currentValueWithHeader");

        currentText.setText(currentValueWithHeader);

        // This ArrayAdapter constructor expects each row layout to be a single TextView.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), (((BaseActivity) getActivity()).showTabletLayout() ? R.layout.tablet_row_gallery_list : R.layout.row_gallery_list), data);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The click is only remembered; nothing is delivered until OK is pressed.
                dataPosition = position;
            }
        });

        // getPosition compares with equals: for data {"A","B","C"}, currentValue "B" gives 1,
        // which is checked and stored, while "Z" gives -1 and dataPosition stays 0.
        int currentPosistion = adapter.getPosition(currentValue);
        list.setItemChecked(currentPosistion, true);
        if (currentPosistion >= 0)
        {
            dataPosition = currentPosistion;
        }


        ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog_NoActionBar);
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(title);

        alert.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (dataDialogListener != null)
                {
                    dataDialogListener.onDataSelected(dataPosition);
                }
                else
                {
                    ((DataDialogListener) getActivity()).onDataSelected(dataPosition);
                    dialog.dismiss();
                }
            }
        });

        // A null listener still closes the dialog, and no callback is made.
        alert.setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), null);
        alert.setView(view);
        return alert.create();
    }

    /**
     * Splits the text into runs of digits, lowercase letters or uppercase letters, dropping
     * everything else: "ab12 CD" gives ["ab", "12", "CD"].
     */
    private List<String> Parse(String str)
    {
        List<String> output = new ArrayList<String>();
        Matcher match = Pattern.compile("[0-9]+|[a-z]+|[A-Z]+").matcher(str);
        while (match.find())
        {
            output.add(match.group());
        }

        return output;
    }

    public interface DataDialogListener
    {
        void onDataSelected(int position);
    }
}
