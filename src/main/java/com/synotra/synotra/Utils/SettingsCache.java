/*
 * Declares an empty class with no fields or methods.
 */
package com.synotra.synotra.Utils;

public class SettingsCache {

}
