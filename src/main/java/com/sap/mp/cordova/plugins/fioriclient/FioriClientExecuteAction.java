/*
 * Maps the action strings sent from JavaScript onto constants. recognize needs an exact,
 * case-sensitive match, so "StartLaunchpadLoadTimer" gives NOT_FOUND, as does any unknown string
 * and "not_found" itself.
 */
package com.sap.mp.cordova.plugins.fioriclient;

/**
 * The available actions for FioriClient 
 */
public enum FioriClientExecuteAction {
    NOT_FOUND("not_found"),
    START_LAUNCHPAD_LOAD_TIMER("startLaunchpadLoadTimer"),
    STOP_LAUNCHPAD_LOAD_TIMER("stopLaunchpadLoadTimer"),
    IS_LAUNCHPAD_TIMER_RUNNING("isLaunchpadTimerRunning");
 
   
    private final String name;

    static public FioriClientExecuteAction recognize(String name) {
        for(FioriClientExecuteAction a: FioriClientExecuteAction.values()) {
            if(a.getName().equals(name)) {
                return a;
            }
        }
        
        return NOT_FOUND;
    }

    private FioriClientExecuteAction(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
};
