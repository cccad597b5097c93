/*
 * Builds a dialog that asks for a router network name and password and sends them to the
 * controller. The constructor sets the title, an inflated form and an OK button. Pressing OK
 * starts a SetSSIDTask with the two typed strings. That task shows a progress dialog, sends one
 * combined set request off the main thread, and closes the progress dialog once the request
 * returns or fails.
 */
package com.peldavia.pelletburner.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.exception.ParseException;
import com.peldavia.pelletburner.R;

import java.io.IOException;

public class RouterConnectAlert extends AlertDialog.Builder {
    TextView ssidtxt, passwordtxt;
    EditText ssid, password;
    /**
     * Create an {@link android.app.AlertDialog}.
     *
     * @param context a reference to a Context
     */
    public RouterConnectAlert(Context context) {
        super(context);
        init();
    }

    /**
     * The view must be inflated before its labels can be set. The OK listener reads the fields
     * only when it is clicked, so it sends whatever text they hold at that moment.
     */
    void init(){
        setTitle(LanguageLoaderSingleton.getStringFromLanguage("lng_connect_to_router_title"));
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.router_dialog, null);
        ssid = (EditText) view.findViewById(R.id.ssidedt);
        password = (EditText) view.findViewById(R.id.passwordedt);
        ssidtxt = (TextView) view.findViewById(R.id.ssidtxt);
        passwordtxt = (TextView) view.findViewById(R.id.passwordtxt);
        ssidtxt.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_ssid_edt"));
        passwordtxt.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_password_ssid_edt"));
        setView(view);
        setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new SetSSIDTask().execute(ssid.getText().toString(), password.getText().toString());
            }
        });
    }

    /**
     * Expects exactly two parameters, ssid first and password second, in the order the OK listener
     * passes them.
     */
    public class SetSSIDTask extends AsyncTask<String, Void, Void>{
        ProgressDialog diag;
        @Override
        protected Void doInBackground(String... params) {
            // commas separate the values, so they are replaced inside ssid and password
            String parm0 = params[0].replace(',', (char) 0x10);
            String parm1 = params[1].replace(',', (char) 0x10);
            try {
                // The controller receives one value, ssid and password joined by a single comma,
                // under the key wifi.router. Parse and I/O failures are only logged, so the user
                // sees no error and the progress dialog still closes.
                ControllerConnection.getInstance().requestSet("wifi.router", parm0  + "," + parm1);
            } catch (ParseException e) {
                Logs.getInstance().createLog(e.toString());
            } catch (IOException e){
                Logs.getInstance().createLog(e.toString());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the builder's context, so the progress dialog appears over the same screen and
            // stays up until onPostExecute runs.
            diag = new ProgressDialog(getContext());
            diag.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            diag.dismiss();
        }
    }
}
