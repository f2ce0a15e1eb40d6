/*
 * Holds public string constants in one place so classes across the package can use the same
 * values.
 */
package com.sap.mp.cordova.plugins.core;

public class SharedConstants {
    public static final String MESSAGE_RESET_DATA = "smp-reset-data";
    public static final String APP_PAUSED_FROM_PREFERENCES_ACTIVITY = "appPausedFromPreferencesActivity";
    public static final String TOOLBAR_LOADING_HOME_URL = "toolbarLoadingHomeUrl";
}
