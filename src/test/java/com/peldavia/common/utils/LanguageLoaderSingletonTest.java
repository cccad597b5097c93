package com.peldavia.common.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LanguageLoaderSingletonTest {

    @Test
    public void givesTheEnglishTextOrTheKeyItself() {
        LanguageLoaderSingleton.reset();
        LanguageLoaderSingleton.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("OK", LanguageLoaderSingleton.getStringFromLanguage("lng_ok"));
        assertEquals("lng_no_such_text", LanguageLoaderSingleton.getStringFromLanguage("lng_no_such_text"));
    }
}
