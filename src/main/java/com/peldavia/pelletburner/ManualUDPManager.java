/*
 * Switches the controller in and out of manual mode and sets its outputs. getCurrentOutputStatus
 * sizes the output list from the expansion-module setting, labels each output from language
 * strings and mapped parameters, and keeps the array. Callers then toggle activation on those
 * objects, and setNewOutputStatus packs the active ones into two binary masks sent as decimals, so
 * a successful read must come first.
 */
package com.peldavia.pelletburner;

import android.content.Context;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.model.entities.Output;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.exception.ParseException;

import java.io.IOException;
import java.util.Map;

public class ManualUDPManager {
    /**
     * Starts at 9 and is replaced by 13 or 20 on each successful read; setNewOutputStatus uses it
     * to decide whether to send the extension mask.
     */
    int NUMBER_OF_OUTPUTS = 9;
    Output[] alloutputs;
    private Context context;
    ControllerConnection controllerConnection;
    boolean activated;

    public ManualUDPManager(Context context) {
        this.context = context;
        controllerConnection = ControllerConnection.getInstance();
    }

    /**
     * activated becomes true whenever the request returns without an exception, even if it returns
     * false.
     */
    public boolean activateManuel() {
        try {
            boolean success = ControllerConnection.getInstance().requestSet("manual.manual_mode","1");
            activated = true;
            return success;
        } catch (ParseException e) {
            Logs.getInstance().createLog("Couldnt activate manuel " + e.toString());
            activated = false;
        } catch (IOException e) {
            Logs.getInstance().createLog("Couldnt activate manuel " + e.toString());
            activated = false;
        }
        return false;
    }

    public boolean deActivateManuel() {
        try {
            return controllerConnection.requestSet("manual.manual_mode", "0");
        } catch (ParseException e) {
            Logs.getInstance().createLog("Couldnt deActivate manuel " + e.toString());
        } catch (IOException e) {
            Logs.getInstance().createLog("Couldnt deActivate manuel " + e.toString());
        }
        return false;
    }

    public int getNumberOfOutPuts() {
        return NUMBER_OF_OUTPUTS;
    }

    public Output[] getCurrentOutputStatus() throws ParseException,IOException {
        // Entry i+1 is the label suffix for output i, so output 0 uses setup_output_100 and output
        // 5 uses setup_output_2; 21 entries cover up to 20 outputs.
        int [] outputLangRefIndexes = {0,100,200,300,400,1,2,5,7,9,11,13,15,17,19,21,23,25,27,29,31};

        boolean isV13 = true;
        Logs.getInstance().createLog("The controller was v13 - " + isV13);

        int outputsWithNoExpansion = isV13 ? 13 : 10;

        try {
            // A value of "0" means no expansion module, giving 13 outputs; any other value gives
            // 20.
            NUMBER_OF_OUTPUTS = controllerConnection.requestRead("misc.expansion_module").get("expansion_module").equals("0") ? outputsWithNoExpansion : 20;
            Map<String,String> outputsMap = controllerConnection.getOutputMappings();

            // The first four outputs always map to their own parameter
            outputsMap.put("1", "output_1_param");
            outputsMap.put("2", "output_2_param");
            outputsMap.put("3", "output_3_param");
            outputsMap.put("4", "output_4_param");

            Output[] outputs = new Output[NUMBER_OF_OUTPUTS];
            for (Integer i=0; i < NUMBER_OF_OUTPUTS; i++) {
                int langRef = outputLangRefIndexes[i+1];
                // Mapping keys are 1-based strings; an unmapped output shows dashes and uses its
                // own label key as its language reference.
                String outputParameter = outputsMap.get(String.valueOf(i+1));
                if (outputParameter != null) {
                    outputs[i] = new Output(LanguageLoaderSingleton.getStringFromLanguage("setup_output_" + langRef),
                            LanguageLoaderSingleton.getStringFromLanguage(outputParameter), false);
                    // The zero-based index later serves as the output's bit position in the masks.
                    outputs[i].setIntegerNumber(i);
                    outputs[i].setLanguageRef(outputParameter);
                } else {
                    outputs[i] = new Output(LanguageLoaderSingleton.getStringFromLanguage("setup_output_" + langRef),
                            "----------", false);
                    outputs[i].setIntegerNumber(i);
                    outputs[i].setLanguageRef("setup_output_" + langRef);
                }
            }
            alloutputs=outputs;
            return outputs;
        } catch (ParseException e) {
            Logs.getInstance().createLog("Could not parse output mappings " + e.toString());
        } catch (IOException e) {
            Logs.getInstance().createLog("Error fetching output mappings " + e.toString());
        }
        // On a parse or I/O failure this returns null and alloutputs keeps its earlier value.
        return null;
    }

    public void setNewOutputStatus() throws ParseException,IOException{
        StringBuilder requestString= new StringBuilder();
        StringBuilder requestStringExt= new StringBuilder();

        // Both masks start as ten zero characters, one per output.
        for (int i=0; i < 10; i++) {
            requestString.append('0');
            requestStringExt.append('0');
        }

        Output[] outputs = alloutputs;

        // Bit masks: outputs 0-9 in the standard mask, 10 and up in the extension mask, lowest output rightmost
        for (Output output : outputs) {
            if (output.getActivated()) {
                int number = output.getIntegerNumber();
                if (number > 9) {
                    // Bit positions count from the right; for example, output 12 sets index
                    // 10-2-1=7 of the extension mask, and output 3 sets index 6 of the standard
                    // mask.
                    requestStringExt.setCharAt(requestStringExt.length() - (number-10) - 1,'1');
                } else {
                    requestString.setCharAt(requestString.length() - number - 1,'1');
                }
            }
        }

        Logs.getInstance().createLog("Sending signal for outputs " + requestString);
        Logs.getInstance().createLog("Sending signal for outputsExt " + requestStringExt);

        // The binary text becomes a decimal string, e.g. outputs 0 and 2 active gives
        // "0000000101", sent as "5".
        int reqConvertedBase10 = Integer.parseInt(requestString.toString(),2);
        String reqStringConverted= String.valueOf(reqConvertedBase10);

        int reqConvertedBase10Ext = Integer.parseInt(requestStringExt.toString(),2);
        String reqStringConvertedExt= String.valueOf(reqConvertedBase10Ext);

        // After a successful read the count is 13 or 20, so both masks are sent; only the standard
        // mask goes out while the count is below 10.
        if (NUMBER_OF_OUTPUTS < 10 ) {
            controllerConnection.requestSet("manual.output_std",reqStringConverted);
        } else {
            controllerConnection.requestSet("manual.output_std",reqStringConverted);
            controllerConnection.requestSet("manual.output_ext",reqStringConvertedExt);
        }
    }
}
