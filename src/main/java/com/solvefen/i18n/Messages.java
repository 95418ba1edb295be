/*
 * Looks up updater texts by key in the com.solvefen.i18n.messages resource bundle, loaded once at
 * class initialization.
 */
package com.solvefen.i18n;

import java.util.ResourceBundle;

/**
 * Textes de l'updater
 * 
 * @ClassName Messages
 */
public class Messages {

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.solvefen.i18n.messages");

	public static String getString(String key) {
		return RESOURCE_BUNDLE.getString(key);
	}
}
