/*
 * Single-method callback; implementers act when languageChanged is invoked.
 */
package com.peldavia.pelletburner;

public interface LanguageChangedListener {
	void languageChanged();
}
