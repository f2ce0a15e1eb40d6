/*
 * Outcome recorded when a timer ends; toString gives the lowercase name that _stopLoadTimer sends.
 * recognize ignores case, so "Failed" gives FAILED, and an unknown string gives UNDEFINED, which
 * FioriClient rejects.
 */
package com.sap.mp.cordova.plugins.fioriclient.launchpad;

public enum LaunchpadStatisticsInfoType {
    SUCCESS("success"),
    INTERRUPTED("interrupted"),
    FAILED("failed"),
    UNDEFINED("undefined");
    
    private final String name;
    
    static public LaunchpadStatisticsInfoType recognize(String name) {
        for(LaunchpadStatisticsInfoType a: LaunchpadStatisticsInfoType.values()) {
            if(a.toString().toLowerCase().equals(name.toLowerCase())) {
                return a;
            }
        }
        
        return UNDEFINED;
    }
    
    private LaunchpadStatisticsInfoType(String name) {
        this.name = name; 
    }
    
    @Override
    public String toString(){
       return name;
    }
}
