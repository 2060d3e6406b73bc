/*
 * Looks up strings by key in one resource bundle that is loaded once, when the class initializes.
 */
package com.meldator.database;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.meldator.database.test";
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key such as abc yields !abc! instead of an exception.
			return '!' + key + '!';
		}
	}
}
