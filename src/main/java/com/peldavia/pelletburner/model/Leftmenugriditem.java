/*
 * Holds one left-menu grid entry: a title key that is translated each time it is read, a list of
 * outputs whose texts are translated when added, an output text and an icon resource id.
 */
package com.peldavia.pelletburner.model;

import android.content.Context;

import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.model.entities.Output;

import java.util.ArrayList;
import java.util.List;

public class Leftmenugriditem {


    public String title;
    public String outputText;
    public List<Output> outputs;
	public int iconImage;

    /**
     * Always returns a new, empty list; the context is not used.
     */
    public static ArrayList<Leftmenugriditem> getallIcons(Context context) {
        ArrayList<Leftmenugriditem> leftitems = new ArrayList<Leftmenugriditem>(0);
        return leftitems;
    }

    public Leftmenugriditem(String t) {
        title = t;
        outputs = new ArrayList<Output>();
    }

    public void addOutput(String number, String parameter) {
        this.outputs.add(new Output(number, LanguageLoaderSingleton.getStringFromLanguage(parameter), true));
    }

    public String getTitle() {
        return LanguageLoaderSingleton.getStringFromLanguage(title);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Keeps only the text before the first "(", so "Power (kW)" gives "Power "; a text with no "("
     * comes back whole, and a null text throws.
     */
    public String getOutputText() {
        return outputText.split("\\(")[0];
    }

    public void setOutputText(String text) {
        this.outputText = text;
    }


    public int getIconImage() {
        return iconImage;
    }

    public void setIconImage(int iconImage) {
        this.iconImage = iconImage;
    }

}
