/*
 * Keeps one launchpad load timer at a time in static state and reports its start and end through
 * the Usage library. startLoadTimer ends any running timer as INTERRUPTED, then starts a new one
 * under a fresh id and may spawn a timeout thread. The timer then ends through _stopLoadTimer,
 * called by stopLoadTimer or by that thread. Each of these runs while holding timeoutObj, which is
 * also the monitor the timeout thread waits on.
 */
package com.sap.mp.cordova.plugins.fioriclient.launchpad;

import android.content.Context;
import android.util.Log;

import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;
import com.sap.smp.client.usage.Usage;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaInterface;

public class LaunchpadStatistics {
    private static final String DEFAULT_TIMER_ID = "FioriLaunchpadTimer";
    /**
     * Raised by one on every ended timer; it is appended to the timer id and lets a waiting
     * timeout thread tell whether its own run has already ended.
     */
    private static int globalTimerId = 0;
    /**
     * Id of the running Usage timer, such as "FioriLaunchpadTimer" with counter 2, which gives
     * "FioriLaunchpadTimer2".
     */
    private static String currentTimerId;
    private static ClientLogger logger; // Plugin logger
    private static final String LOGGER_ID = "com.sap.mp.fioriclient.launchpadstatistics";
    private static Usage usage = null;
    private static CordovaInterface cordova;
    /**
     * Serves as the lock for the timer state and as the monitor that stopLoadTimer notifies to
     * wake a waiting timeout thread.
     */
    private static Object timeoutObj = new Object();
    private static boolean initialized = false;
    private static boolean loadStarted = false;

    
    public static void initialize(Context context, CordovaInterface c) {
        cordova = c;
        logger = Supportability.getInstance().getClientLogger(context, LOGGER_ID);
        initialized = true;
    }
    
    /**
     * Starts launchpad load timer. In case of unfinished timer previous data will be sent. If timeout called the timer will be stopped with a failure status
     * @param id timer id, if null will be used default
     * @param timeoutMS max load time, if 0 will be no timeout
     * @return status of the operation
     */
    public static LaunchpadStatisticsReturnType startLoadTimer(String id, int timeoutMS) {
        // Usage is fetched only here, on a start. Before any start, stopLoadTimer therefore finds
        // loadStarted false and answers NOT_STARTED.
        if(usage == null) {
            usage = Usage.getInstance();
        }
        
        if(!initialized || (usage != null && !usage.isInitialized())) {
            logInfo("Usage is not initialized in LaunchpadStatistics");
            return LaunchpadStatisticsReturnType.NOT_INITIALIZED;
        }
        
        // Holding the lock keeps a firing timeout from ending the old or the new run meanwhile.
        synchronized(timeoutObj) {
            if(loadStarted) {
                logDebug("A LaunchpadTimer is already progress, interrupting and starting a new one.");
                // This call is made without notifyAll. The old run's timeout thread then keeps
                // waiting, but after it wakes, its id no longer matches and it does nothing.
                LaunchpadStatisticsReturnType result = _stopLoadTimer(0, LaunchpadStatisticsInfoType.INTERRUPTED);
            
                if(result != LaunchpadStatisticsReturnType.STOPPED) {
                    logError("Couldn't stop the ongoing LaunchpadTimer: " + result.getMessage());
                    return result;
                }
            }
        
            if(id == null || id.equals("")) {
                logDebug("No specified timer id, using default: " + LaunchpadStatistics.DEFAULT_TIMER_ID);
                id = LaunchpadStatistics.DEFAULT_TIMER_ID;
            }
        
            // The counter suffix gives each run its own Usage timer even when the caller reuses an
            // id: two runs with "home" become "home0" and "home1".
            currentTimerId = id.concat(String.valueOf(globalTimerId));
            usage.timeStart(currentTimerId);
        
            if (timeoutMS > 0) {
                // The current counter is passed by value, so the thread can later check whether
                // this run is still the active one.
                startTimeout(timeoutMS, globalTimerId);
            }
        
            loadStarted = true;
        }
        return LaunchpadStatisticsReturnType.STARTED;    
    }
    
    /**
     * Stops launchpad load timer. 
     * @param appCount application count, if 0 will not be sent, otherwise must be >= 0
     * @return status of the operation
     */
    public static LaunchpadStatisticsReturnType stopLoadTimer(int appCount, LaunchpadStatisticsInfoType type) {
        if(!initialized || (usage != null && !usage.isInitialized())) {
            logError("Usage is not initialized in LaunchpadStatistics");
            return LaunchpadStatisticsReturnType.NOT_INITIALIZED;
        }
        
        synchronized(timeoutObj) {
            if(!loadStarted) {
                logError(LaunchpadStatisticsReturnType.NOT_STARTED.getMessage());
                return LaunchpadStatisticsReturnType.NOT_STARTED;
            }
            
            LaunchpadStatisticsReturnType returnValue = _stopLoadTimer(appCount, type);
            
            // Wakes a waiting timeout thread early; it then sees the raised counter and does
            // nothing. An UNKNOWN_ERROR result skips this and leaves the timer running.
            if(returnValue == LaunchpadStatisticsReturnType.STOPPED) {
                timeoutObj.notifyAll();
            }
            
            return returnValue;
        }
    }
    
    public static boolean isTimerRunning() {
        return loadStarted;
    }
    
    /**
     * Callers must hold timeoutObj. A negative appCount is rejected before anything is sent, and
     * the timer keeps running. Otherwise i_result gets the type's lowercase name and, only for a
     * count above 0, i_case gets the count. Usage then ends currentTimerId, and the counter moves
     * on, so any pending timeout for this run is ignored.
     */
    private static LaunchpadStatisticsReturnType _stopLoadTimer(int appCount, LaunchpadStatisticsInfoType type) {
        if(appCount < 0) {
            logError(LaunchpadStatisticsReturnType.UNKNOWN_ERROR.getMessage());
            return LaunchpadStatisticsReturnType.UNKNOWN_ERROR;
        }
        
        Map<Usage.InfoKeys, String> info = new HashMap<Usage.InfoKeys, String>();
        info.put(Usage.InfoKeys.i_result, type.toString());
        if (appCount > 0) {
          info.put(Usage.InfoKeys.i_case, String.valueOf(appCount));
        }
        
        usage.timeEnd(currentTimerId, info, currentTimerId);
        
        loadStarted = false;
        globalTimerId++;
        
        return LaunchpadStatisticsReturnType.STOPPED;
    }
    
    /**
     * A NOT_STARTED result is already logged as an error inside stopLoadTimer; only an actual stop
     * is logged here.
     */
    public static void onSuspend() {
        LaunchpadStatisticsReturnType result = stopLoadTimer(0, LaunchpadStatisticsInfoType.INTERRUPTED);
        
        if(result == LaunchpadStatisticsReturnType.STOPPED) {
            logDebug("LaunchpadStaticstics interrupted");
        }      
    }
    
    /**
     * wait releases timeoutObj, so starts and stops can proceed meanwhile; the loop body runs
     * once, waking after timeoutMS or on notify. For example, a run started with counter 3 and
     * 5000 ms is stopped at 2 s, which moves the counter to 4, so the thread sees 3 != 4 and does
     * nothing. With no stop, the counter is still 3 after 5 s and the run ends as FAILED.
     */
    private static void startTimeout(final int timeoutMS, final int id) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    boolean waiting = true;
                    synchronized(timeoutObj) {
                        while(waiting) {
                            timeoutObj.wait(timeoutMS);
                            waiting = false;
                        }
                        
                        if(id == globalTimerId) {
                            logDebug("LaunchpadTimer has timed out");
                            _stopLoadTimer(0, LaunchpadStatisticsInfoType.FAILED);
                        }
                    }                    
                } catch(InterruptedException e) {
                    logDebug("LaunchpadTimer timeout thread interrupted");
                }                                
            }
        });
    }
        
    /**
     * Before initialize the logger is unset, so messages go to the Android log instead; afterwards
     * they pass only when the logger's level enables DEBUG.
     */
    private static void logDebug(String msg) {
        if(!initialized) {
            Log.d("FIORI_CLIENT", "LaunchpadStatistics is not initialized! Debug: " + msg);
            return;
        }
        
        if(ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
            logger.logDebug(msg);
      }
    }
  
    private static void logError(String msg) {
        if(!initialized) {
            Log.d("FIORI_CLIENT", "LaunchpadStatistics is not initialized! Error: " + msg);
            return;
        }
        
        if(ClientLogLevel.ERROR.isEnabled(logger.getLogLevel())) {
            logger.logError(msg);
      }
    }
    
    /**
     * Same pattern as logDebug, with the fallback at Android info level.
     */
    private static void logInfo(String msg) {
        if(!initialized) {
            Log.i("FIORI_CLIENT", "LaunchpadStatistics is not initialized! Info: " + msg);
            return;
        }
            
        if(ClientLogLevel.INFO.isEnabled(logger.getLogLevel())) {
            logger.logInfo(msg);
        }
    }
}
