/*
 * Status of a timer call; the plugin passes getMessage() to the JavaScript callback, and only
 * STARTED and STOPPED are reported as success.
 */
package com.sap.mp.cordova.plugins.fioriclient.launchpad;

public enum LaunchpadStatisticsReturnType {
    STARTED("Timer is started"),
    STOPPED("Timer is stopped"),
    ALREADY_STARTED("Timer is already started"),
    NOT_STARTED("Timer hasn't been started yet"),
    ALREADY_FINISHED("Timer is already finished"),
    NOT_INITIALIZED("Native not initialized"),
    UNKNOWN_ERROR("Unknown error happened");
    
    private final String message;
    
    private LaunchpadStatisticsReturnType(String messageToSet) {
        message = messageToSet;
    }
    
    public String getMessage() {
        return message;
    }
}
