/*
 * Builds the oxygen settings screen on the shared setup base, adds a calibration button, and
 * allows the "oxygen.regulation" dropdown only when the stored calibration number is valid.
 * Confirming a calibration starts calibrater, which writes oxygen.start_calibrate = 1 and polls
 * oxygen.* every two seconds until that status is no longer 1. When it ends, a success or failure
 * dialog is shown, the regulation dropdown is enabled or disabled to match, and UpdateFieldEdt
 * re-reads the calibration number to refresh its field. The dropdown helpers use views stored by
 * makeDropdownField, so that method must run first.
 */
package com.peldavia.pelletburner.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.model.entities.SettingSubMenuField;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.exception.ParseException;
import com.peldavia.pelletburner.App;
import com.peldavia.pelletburner.CustomAlertDialogBuilder;
import com.peldavia.pelletburner.R;
import com.peldavia.pelletburner.datamodel.ControllerDataModel;
import com.peldavia.pelletburner.datamodel.MenuField;
import com.peldavia.pelletburner.utils.CancelableProgressdiag;
import com.peldavia.pelletburner.utils.CustomButtonRegularSans;

import java.io.IOException;
import java.util.Map;

public class OxygenSetupActivity extends SetupBaseActivity {
	@Override
	protected void initialize() {
		// The part before the dot, "oxygen", is compared with udp prefixes in UpdateFieldEdt
		// before the data model is written.
		settingsXmlFile = "oxygen.xml";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        App.getApp().trackScreenView("Oxygen Setup");
	}
	
    public void LoadCustomView(SettingSubMenuField field, int position)
    {
    	super.LoadCustomView(field, position);
    	
    	// Only "calibrate" fields get the extra button, appended after the view the base method
    	// built.
    	if(field.getFieldstype().equals("calibrate"))
    		lvSubmenuFields.addView(makeCalibrationButton(field));
    }

	@Override
	protected TextView makeTextField(SettingSubMenuField field, View v)
	{
		TextView edt = super.makeTextField(field, v);
		
		// remove calibration number if it is not valid
		if (field.getUdp().equals("oxygen.calibration_number"))
		{
			// The check reads the value held in ControllerDataModel, so a stored 30 or 400 leaves
			// this field blank.
			if (checkLamdaValidValue() == false)
				edt.setText("");
		}
		
		return edt;
	}
	
	/**
	 * Set only while the "oxygen.regulation" dropdown is built; disableControlMethod and
	 * enableControlMethod need both set.
	 */
	SettingSubMenuField O2ControlMethodField;
	TextView O2ControlMethodFieldedt;
	@Override
	protected TextView makeDropdownField(SettingSubMenuField field, View v)
	{
		TextView edt= super.makeDropdownField(field, v);
		
		// if calibration number is invalid or oxygen has no calibration number disable it
		if (field.getUdp().equals("oxygen.regulation"))
		{
			O2ControlMethodField = field;
			O2ControlMethodFieldedt = edt;

			if (checkLamdaValidValue() == false)
				disableControlMethod();
		}
		
		return edt;
 
	}
	
	/**
	 * Installed in place of the dropdown's own listener, so a tap shows the not-calibrated message
	 * instead of the choices.
	 */
	public class LambdaWarningDialog implements View.OnClickListener
    {
		@Override
		public void onClick(View v) 
		{
			new  AlertDialog.Builder(OxygenSetupActivity.this)
	        .setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_lambda_not_calibrated"))
	        .setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), null)
	        .show();
		}
    	
    }
	
	protected void disableControlMethod()
	{
		// Only the shown text changes to option 0; no value is sent to the controller here.
		O2ControlMethodFieldedt.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_settings_fieldtype_regulation_0"));
		O2ControlMethodFieldedt.setOnClickListener(new LambdaWarningDialog());
	}
	
	protected void enableControlMethod()
	{
		O2ControlMethodFieldedt.setEnabled(true);
		// Puts back the listener stored for this field in onClickListeners, undoing the swap made
		// by disableControlMethod.
		O2ControlMethodFieldedt.setOnClickListener(onClickListeners.get(O2ControlMethodField));
	}
	
	/**
	 * Reads one udp off the UI thread, stores the value in the data model when the udp belongs to
	 * this screen, then writes it into matching value views on the UI thread.
	 */
	public class UpdateFieldEdt  extends AsyncTask<String, Void, Void>
	{
	
		String result;

		String udp;

		@Override
		protected Void doInBackground(String... params) {
			try{
				udp = params[0];
				
				Map<String, String> map = getData(udp);
				// For "oxygen.calibration_number" the key is "calibration_number", the part after
				// the dot.
				result= map.get(udp.split("\\.")[1]);
				
				// The menu data is written only when the udp prefix equals "oxygen", the prefix of
				// settingsXmlFile.
				if(udp.split("\\.")[0].equals(settingsXmlFile.split("\\.")[0]))
				ControllerDataModel.getInstance().getMenuData().get(udp).setValue(result);
			
			}catch(NullPointerException e)
			{
				// Reached for a null map or a udp missing from the menu data; result is then null
				// or already read.
				Logs.getInstance().createLog("Error splitting value updating field with udp " + udp);
			} catch (ParseException ex) {
                Logs.getInstance().createLog(ex.toString());
            }
		
			return null;
		}

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
			// Views are matched on their tag; checkLamdaValidValue here sees the value just stored
			// in doInBackground.
			for (View v: valueFields)
				if (v.getTag().toString().equals(udp))
				{
                    // remove calibration number if it is not valid
                    if (udp.equals("oxygen.calibration_number") && checkLamdaValidValue() == false)
                    {
                        ((TextView) v).setText("");
                    }
                    else
                        ((TextView) v).setText(result);
                }
		}
	}	

	public View  makeCalibrationButton(final SettingSubMenuField f)
	{
		MenuField field=ControllerDataModel.getInstance().getMenuData().get(f.getUdp());
		// Copies the current model value into the submenu field before the view is built.
		f.setFieldValue(field.getValue());
		
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View v;
		if(showTabletLayout())
			v = vi.inflate(R.layout.tablet_buttonfield, null);
		else
			v = vi.inflate(R.layout.buttonfield, null);
		
		final CustomButtonRegularSans start = (CustomButtonRegularSans)v.findViewById(R.id.the_button);
		ImageView help = (ImageView)v.findViewById(R.id.imgHelp);
		
        TextView text = (TextView)v.findViewById(R.id.textViewFieldname);
        TextView view = (TextView)v.findViewById(R.id.timer);

        final String title = LanguageLoaderSingleton.getStringFromLanguage(f.getFieldsTxtId());
        final String helpText = LanguageLoaderSingleton.getStringFromLanguage(f.getFieldshelptxtid());

        start.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_calibrate"));

        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTip(title, helpText);
            }
        });
        
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            	// When a "smith" password dialog is needed, only that dialog opens on this tap;
            	// otherwise a read-only connection gets a toast and a writable one a confirmation.
            	if (shouldShowPasswordDiag("smith"))
            		showPasswordDialog("smith", start);
            	else
            	{
	            	if (ControllerConnection.getInstance().getReadOnly())
	            	{
	            		 Toast.makeText(OxygenSetupActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_currently_readonly"), Toast.LENGTH_SHORT).show();
	            	}
	            	else
	            	{
		                AlertDialog.Builder alert = new AlertDialog.Builder(OxygenSetupActivity.this);
		     
		                alert.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_calibrate_warning", true));
		               
		                alert.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                    	// A new task is made on each confirmation because an AsyncTask can
		                    	// be executed once only.
		                    	cal = new calibrater();
		    			        cal.execute();
		                    }
		                });
		     
		                alert.show();
	            	}
            	}
            }
        });
                                
        text.setText(title);
        smithItems.add(start);
        
        return v;
	}

	
	calibrater cal;

	 /**
	  * Matched as strings against the controller's start_calibrate status: "1" while running, "0"
	  * when done; any other number is reported as a failure.
	  */
	 public final int CALIBRATION_START = 1;
	   public final int CALIBRATION_COMPLETE = 0;
	
	/**
	 * Runs one calibration: shows a blocking progress dialog, starts calibration on the
	 * controller, polls until it finishes, then reports and refreshes.
	 */
	public class calibrater extends AsyncTask<Void, Void, Void>{
		String udpValue;
		String status;
		Map<String, String> response;
	    ProgressDialog diag;
	    AlertDialog.Builder onFinished;
	   
	    
	    String calibrationNumber;
		
		protected void onPreExecute()
		{
			diag = new CancelableProgressdiag(OxygenSetupActivity.this);
			diag.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_calibrating", true));
			// Not cancelable, so the dialog stays up for the whole poll.
			diag.setCancelable(false);
			diag.show();
			
			udpValue = "oxygen.start_calibrate";
			// Starting at "1" makes the polling loop run at least once.
			status = "" + CALIBRATION_START;
			response = null; 
			
			super.onPreExecute();
		}
		
		protected Void doInBackground(Void... sets)
		{
			try{
			// If this write fails the task returns at once with status still "1", so onPostExecute
			// shows the failure dialog.
			ControllerConnection.getInstance().requestSet(udpValue, "1");
	        }
	        catch( ParseException e ){
	        	Logs.getInstance().createLog(e.toString());
	        	return null;
			}catch( IOException  e2){Logs.getInstance().createLog(e2.toString()); return null;};

			
			// Ends when the status leaves "1", on cancel, or on an IOException; a ParseException
			// is logged and polling goes on.
			while( status.equals(""+CALIBRATION_START) && isCancelled() == false){
				try {
					SystemClock.sleep( 2000 );
					response = ControllerConnection.getInstance().requestRead( "oxygen.*" );
					// The key is "start_calibrate", taken from udpValue; calibrationNumber keeps
					// the value from the last successful read.
					status = response.get(udpValue.split("\\.")[1]);
					calibrationNumber = response.get("calibration_number");
					
					Logs.getInstance().createLog("calibration status was -- " + status);
					
				} catch( ParseException e ){
					Logs.getInstance().createLog(e.toString());
				} catch( IOException  e )
				{
					Logs.getInstance().createLog(e.toString());
					break;
				}
			}	
			

			Logs.getInstance().createLog("On exit of calibrate  doInBackground the status was: " + status);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			
			if(diag!=null)
			diag.dismiss();
			
			// "0" means success; "1", left by a failed write or an IOException, means failure.
			if(Integer.parseInt(status) == CALIBRATION_COMPLETE)
			{
				showSucces();
			}
			else
			{
				showFail(calibrationNumber);
			}
			
			UpdateFieldEdt updateField;
			updateField=new UpdateFieldEdt();
			// The calibration number is re-read whatever the outcome, so its field shows the
			// controller's current value.
			updateField.execute("oxygen.calibration_number");
		
			super.onPostExecute(result);
		}
		
		protected void showFail(String calibrationNumber)
		{
			//Display lng_no_oxygen_calibration into alert dialog
	        onFinished=new CustomAlertDialogBuilder(OxygenSetupActivity.this);
	        onFinished.setMessage(
	        		LanguageLoaderSingleton.getStringFromLanguage("lng_lanbda_warning_message") + "\n\n" + 
	        		LanguageLoaderSingleton.getStringFromLanguage("lng_measured_calibration_number") + ": " + calibrationNumber)
	            .setTitle(LanguageLoaderSingleton.getStringFromLanguage("lng_no_oxygen_calibration"))
	            .setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), new DialogInterface.OnClickListener() 
	            {
	                 public void onClick(DialogInterface dialog, int which) 
	                 { 
	                    dialog.dismiss();
	                 }
	            })
	            .show();
	        // Regulation is blocked again, since a failed calibration leaves the stored number
	        // untrusted.
	        disableControlMethod();
		}
		
		protected void showSucces()
		{
            onFinished = new CustomAlertDialogBuilder(OxygenSetupActivity.this);
            onFinished.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_calibrate_success"))
                    .setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .show();
            // Restores the dropdown's own click behaviour after a successful calibration.
            enableControlMethod();
		}
	}

	/**
	 * True only for a number strictly between 50 and 400, e.g. 51 passes while 50 and 400 fail; a
	 * null value also gives false.
	 */
	public boolean checkLamdaValidValue()
	{
		MenuField fieldCaliNumberField=ControllerDataModel.getInstance().getMenuData().get("oxygen.calibration_number");  
		
		String fvalue = fieldCaliNumberField.getValue();
		
		if (fvalue != null)
		{
			Double calibrationNumber = Double.parseDouble(fvalue); 
		
			// if within bounds
			if (calibrationNumber > (double)50 && calibrationNumber < (double)400)
				return true;
			else
				return false;
		}
		
		return false;
	}

}
