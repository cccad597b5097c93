/*
 * Builds the fixed catalogue of seventeen selectable languages and maps a stored resource name
 * back to a display name. Each entry has a display name, a drawable, a raw resource name and a
 * short code. The two list builders differ only in the resource name: the plain one gives names
 * like lang_de, while the versioned one adds an underscore and the app version with its dots
 * removed. getCurrentLangHeader checks whether the stored name contains that version string to
 * pick which list to search. checkExistens resolves the resource name to a raw resource id through
 * the Context each entry keeps, and getLocale chooses a Locale by device model.
 */
package com.peldavia.model.entities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import com.peldavia.model.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Language {
    String name;
    Drawable icon;
    /**
     * Name of the raw resource that checkExistens looks up; in versioned lists it ends with an
     * underscore and the version digits.
     */
    String file;
    Boolean exists;
    /**
     * Kept so that checkExistens can reach the resources and the package name after construction.
     */
    Context context;
    /**
     * Raw resource id stored by checkExistens; it is 0 before that method runs, and also after it
     * when no resource has that name.
     */
    int LangRawId;
    public  String langShort;

    public Boolean getExists() {
        return exists;
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getFile() {
        return file;
    }

    public String getLangShort() {
        return langShort;
    }

    public int getLangRawId() {
        return LangRawId;
    }

    public void setLangRawId(int langRawId) {
        LangRawId = langRawId;
    }

    public Language(Context context, String name, Drawable icon, String file, String langShort) {
        this.name = name;
        this.icon = icon;
        this.file = file;
        this.context = context;
        this.langShort=langShort;
    }

    /**
     * Looks up a raw resource named by file in this app's package and stores the id. getIdentifier
     * returns 0 when nothing matches, so only a positive id counts as found. Each call repeats the
     * lookup and overwrites the stored id.
     */
    public boolean checkExistens(){
      int langID=context.getResources().getIdentifier(file, "raw",
                context.getPackageName());
      setLangRawId(langID);
      if(langID>0) {
          return true;
      }else
      {
          return false;
      }
    }

    /**
     * Returns seventeen new entries in a fixed order, with file names that have no version suffix;
     * each call creates new objects and loads every drawable again.
     */
    public static List<Language> getLanguages(Context context) {
        List<Language> languages = new ArrayList<Language>(15);
        languages.add(new Language(context, "Dansk", context.getResources().getDrawable(R.drawable.denmark), "lang_dk","da"));
        languages.add(new Language(context, "English(UK)", context.getResources().getDrawable(R.drawable.uk), "lang_uk","en"));
        languages.add(new Language(context, "English(US)", context.getResources().getDrawable(R.drawable.usa), "lang_us","us"));
        languages.add(new Language(context, "Deutsch", context.getResources().getDrawable(R.drawable.germany), "lang_de","de"));
        languages.add(new Language(context, "Svenska", context.getResources().getDrawable(R.drawable.sweden), "lang_se","se"));
        languages.add(new Language(context, "Espanol", context.getResources().getDrawable(R.drawable.spain), "lang_es","es"));
        languages.add(new Language(context, "Français", context.getResources().getDrawable(R.drawable.france), "lang_fr","fr"));
        languages.add(new Language(context, "Italiano", context.getResources().getDrawable(R.drawable.italy), "lang_it","it"));
        languages.add(new Language(context, "polski", context.getResources().getDrawable(R.drawable.poland), "lang_pl","pl"));
        languages.add(new Language(context, "Nederlands", context.getResources().getDrawable(R.drawable.netherlands), "lang_nl","nl"));
        languages.add(new Language(context, "русский ", context.getResources().getDrawable(R.drawable.russian), "lang_ru","ru"));
        languages.add(new Language(context, "lietuvių ", context.getResources().getDrawable(R.drawable.lithuania), "lang_lt","lt"));
        languages.add(new Language(context, "latviešu ", context.getResources().getDrawable(R.drawable.latvia), "lang_lv","lv"));
        languages.add(new Language(context, "suomi", context.getResources().getDrawable(R.drawable.finland), "lang_fi","fi"));
        languages.add(new Language(context, "eesti", context.getResources().getDrawable(R.drawable.estonia), "lang_ee","ee"));
        languages.add(new Language(context, "български", context.getResources().getDrawable(R.drawable.bulgarian), "lang_bg","bg"));
        languages.add(new Language(context, "український", context.getResources().getDrawable(R.drawable.ukraine), "lang_ua","ua"));
        return languages;
    }
    /**
     * Same entries in the same order as the plain list, but each file name gets an underscore and
     * the version with its dots removed, so version 2.1.5 gives lang_de_215 for Deutsch.
     */
    public static List<Language> getLanguages(Context context, String version) {
        String newstring="";
        // split takes a regex, so the dot is escaped; a version without dots yields one element
        // and is used unchanged.
        String[] array = version.split("\\.");
        if (array.length >= 0) {
            for (int i = 0; i < array.length; i++) {
                newstring += array[i];
            }
            Log.wtf("-this","Language 115 : " +newstring);
        }
        List<Language> languages = new ArrayList<Language>(15);
        languages.add(new Language(context, "Dansk", context.getResources().getDrawable(R.drawable.denmark), "lang_dk"+"_"+newstring,"da"));
        languages.add(new Language(context, "English(UK)", context.getResources().getDrawable(R.drawable.uk), "lang_uk"+"_"+newstring,"en"));
        languages.add(new Language(context, "English(US)", context.getResources().getDrawable(R.drawable.usa), "lang_us"+"_"+newstring,"us"));
        languages.add(new Language(context, "Deutsch", context.getResources().getDrawable(R.drawable.germany), "lang_de"+"_"+newstring,"de"));
        languages.add(new Language(context, "Svenska", context.getResources().getDrawable(R.drawable.sweden), "lang_se"+"_"+newstring,"se"));
        languages.add(new Language(context, "Espanol", context.getResources().getDrawable(R.drawable.spain), "lang_es"+"_"+newstring,"es"));
        languages.add(new Language(context, "Français", context.getResources().getDrawable(R.drawable.france), "lang_fr"+"_"+newstring,"fr"));
        languages.add(new Language(context, "Italiano", context.getResources().getDrawable(R.drawable.italy), "lang_it"+"_"+newstring,"it"));
        languages.add(new Language(context, "polski", context.getResources().getDrawable(R.drawable.poland), "lang_pl"+"_"+newstring,"pl"));
        languages.add(new Language(context, "Nederlands", context.getResources().getDrawable(R.drawable.netherlands), "lang_nl"+"_"+newstring,"nl"));
        languages.add(new Language(context, "русский ", context.getResources().getDrawable(R.drawable.russian), "lang_ru"+"_"+newstring,"ru"));
        languages.add(new Language(context, "lietuvių ", context.getResources().getDrawable(R.drawable.lithuania), "lang_lt"+"_"+newstring,"lt"));
        languages.add(new Language(context, "latviešu ", context.getResources().getDrawable(R.drawable.latvia), "lang_lv"+"_"+newstring,"lv"));
        languages.add(new Language(context, "suomi", context.getResources().getDrawable(R.drawable.finland), "lang_fi"+"_"+newstring,"fi"));
        languages.add(new Language(context, "eesti", context.getResources().getDrawable(R.drawable.estonia), "lang_ee"+"_"+newstring,"ee"));
        languages.add(new Language(context, "български", context.getResources().getDrawable(R.drawable.bulgarian), "lang_bg"+"_"+newstring,"bg"));
        languages.add(new Language(context, "український", context.getResources().getDrawable(R.drawable.ukraine), "lang_ua"+"_"+newstring,"ua"));
        return languages;
    }
    /**
     * Returns the display name of the entry whose file equals currentLang exactly, or an empty
     * string when none does. The installed versionName is collapsed the same way as in the
     * versioned list so the two can be compared.
     */
    public static String  getCurrentLangHeader(Context context, String currentLang) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = pInfo.versionName;
        String newstring="";
        String[] array = version.split("\\.");
        if (array.length >= 0) {
            for (int i = 0; i < array.length; i++) {
                newstring += array[i];
            }
            Log.wtf("-this","Language getCurrentLangHeader 159 : " +newstring);
        }
        // With version 2.1.5, lang_fr_215 contains 215 and matches Français in the versioned list,
        // while lang_fr goes to the plain list and matches there.
        if (currentLang.contains(newstring)) {
            for (Language l : getLanguages(context, version)) {
                if (l.getFile().equals(currentLang)) {
                    Log.wtf("-this","Language getCurrentLangHeader 165 : " +l.getName());
                    return l.getName();
                }
            }
        }else
        {
            for (Language l : getLanguages(context)) {
                if (l.getFile().equals(currentLang)) {
                    Log.wtf("-this","Language getCurrentLangHeader 174 : " +l.getName());
                    return l.getName();
                }
            }
        }
        // Reached when nothing matched; for example, lang_fr_214 with version 2.1.5 installed does
        // not contain 215, so it goes to the plain list and finds no equal name.
        return "";
    }


    /**
     * Returns the Locale for the given language tag only on devices whose model name contains
     * rk312, ignoring case; on every other device it returns English whatever the argument is.
     */
    public static Locale getLocale(String argument)
    {
        Locale loc;
        if (Build.MODEL.toLowerCase().contains("rk312"))
            loc = Locale.forLanguageTag(argument);
        else
            loc = Locale.ENGLISH;

        return loc;
    }
}
