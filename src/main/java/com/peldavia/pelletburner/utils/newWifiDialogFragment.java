/*
 * Shows a non-cancellable dialog that lists newly found Wi-Fi SSIDs, which it reads from the
 * fragment arguments and wraps as adapter items in a recycler list. A checkbox marks every item as
 * ignored or not ignored through the adapter. Tapping an SSID opens a second dialog whose text
 * field writes a password back into that item, and then the whole fragment is dismissed.
 */
package com.peldavia.pelletburner.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.Utils;
import com.peldavia.model.entities.WifiNetworkAdaptorItem;
import com.peldavia.pelletburner.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The newWifiDialogFragment class makes an android dialog to prompt a user to select valid ssids and input the password
 * of the newly found ssid
 * @see DialogFragment
 */

public class newWifiDialogFragment extends DialogFragment implements newWifiListAdaptor.WifiAdapClickListener {
    AlertDialog.Builder alertDialogBuilder;
    TextView SSIDHeaderTxt, SSIDIgnoreHeaderTxt;
    CheckBox ignoreRestCheckBox;
    RecyclerView list;
    RecyclerView.LayoutManager mLayoutManager;
    /**
     * Raw SSID strings from the arguments, used once to build the adapter items.
     */
    List<String> SSIDs;
    newWifiListAdaptor adap;

    /**
     * @param savedInstanceState is a persistence instance saved native to android
     * @return the dialog built from the inflated view and the alert dialog builder
     */

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside touches do not close the dialog, so only its button or the
        // password flow can close it.
        setCancelable(false);
        alertDialogBuilder = new AlertDialog.Builder(getContext());
        // The listener does nothing, but an AlertDialog button still dismisses the dialog by
        // default, so this button is the plain way out.
        alertDialogBuilder.setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //nothing to do here
            }
        });
        alertDialogBuilder.setTitle(LanguageLoaderSingleton.getStringFromLanguage("lng_new_wifi_available_title"));
        alertDialogBuilder.setIcon(R.drawable.network_wifi);
        // The caller must put a string list under "ssids" in the arguments, because
        // makeAdaptorItems iterates it and cannot handle null.
        SSIDs = getArguments().getStringArrayList("ssids");
        // The layout is picked for tablet or phone, and both layouts must hold every view ID
        // looked up below.
        View v = getActivity().getLayoutInflater().inflate(Utils.isTabletLayout(getActivity())?R.layout.tab_new_wifi_vailable_view:R.layout.new_wifi_vailable_view, null);
        SSIDHeaderTxt = (TextView) v.findViewById(R.id.txtSSIDHeader);
        SSIDIgnoreHeaderTxt = (TextView) v.findViewById(R.id.txtSSIDIgnoreHeader);
        SSIDHeaderTxt.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_ssid_header_txt"));
        SSIDIgnoreHeaderTxt.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_ssid_ignore_header_txt"));
        ignoreRestCheckBox = (CheckBox) v.findViewById(R.id.ignore_the_rest);
        ignoreRestCheckBox.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_ignore_the_rest_wifi"));
        list = (RecyclerView) v.findViewById(R.id.wifi_list);
        mLayoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(mLayoutManager);
        adap = new newWifiListAdaptor(makeAdaptorItems(SSIDs));
        // Registers this fragment so that clicks on list rows reach onSSIDClicked.
        adap.setWifiAdapClickListener(this);
        list.setAdapter(adap);
        ignoreRestCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box sets every item to ignored, and unchecking clears that for
                // every item.
                if (isChecked) {
                    adap.setIgnoreAll();
                }
                else {
                    adap.setUnIgnoreAll();
                }
            }
        });
        alertDialogBuilder.setView(v);
        return alertDialogBuilder.create();
    }

    public List<WifiNetworkAdaptorItem> makeAdaptorItems(List<String> list){
        List<WifiNetworkAdaptorItem> items = new ArrayList<WifiNetworkAdaptorItem>();
        for (String s : list) {
            // Each SSID becomes an item with an empty password and a zero third value, in the same
            // order as the input, so ["Home","Shop"] gives two items, Home first.
            items.add(new WifiNetworkAdaptorItem(s, "", 0));
        }
        return items;
    }

    @Override
    public void onSSIDClicked(WifiNetworkAdaptorItem wifiNetworkAdaptorItem) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        final EditText input = new EditText(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        // Prefills the field with any password the item already holds.
        input.setText(wifiNetworkAdaptorItem.getPassword());
        input.setHint(LanguageLoaderSingleton.getStringFromLanguage("lng_enter_ssid_passeword_here"));
        alert.setTitle(LanguageLoaderSingleton.getStringFromLanguage("lng_password_ssid_edt"));
        alert.setView(input);
        // A null listener here just closes the prompt and leaves the item's password unchanged.
        alert.setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), null);
        alert.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The typed text is stored on the same item object the adapter holds. No adapter
                // refresh follows.
                wifiNetworkAdaptorItem.setPassword(input.getText().toString());
                // This dismiss belongs to the fragment, so confirming one password closes the
                // whole SSID dialog as well as the prompt.
                dismiss();
            }
        });
        alert.show();
    }

    @Override
    public void onIgnoreChecked(WifiNetworkAdaptorItem item, boolean ignore) {
    }




    private void removeKeyborad(View v) {
        // Asks the input method service to hide the soft keyboard attached to the window of the
        // given view.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
