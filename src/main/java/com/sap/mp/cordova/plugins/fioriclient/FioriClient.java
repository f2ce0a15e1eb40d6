/*
 * Bridges JavaScript calls into a single launchpad load timer kept in LaunchpadStatistics.
 * initialize must run first, because it sets up the shared logger and the static timer state;
 * onPause then ends any running timer as interrupted. execute maps the action string to a
 * FioriClientExecuteAction and runs the matching handler on Cordova's thread pool, so every answer
 * goes back through the CallbackContext. Each handler reads an optional options object from the
 * first argument, fills in defaults for missing keys, and turns the returned status into a success
 * or error callback carrying the status message.
 */
package com.sap.mp.cordova.plugins.fioriclient;

import android.content.Context;
import android.util.Log;

import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.mp.cordova.plugins.fioriclient.launchpad.LaunchpadStatistics;
import com.sap.mp.cordova.plugins.fioriclient.launchpad.LaunchpadStatisticsInfoType;
import com.sap.mp.cordova.plugins.fioriclient.launchpad.LaunchpadStatisticsReturnType;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FioriClient extends SMPBasePlugin  {

  private Context context; // Cordova context
  /**
   * Static, so every instance of this plugin shares it; it stays null until initialize runs, and
   * the log helpers below check for that.
   */
  private static ClientLogger logger; // Plugin logger
  private static final String LOGGER_ID = "com.sap.mp.fioriclient";


  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    context = this.cordova.getActivity().getApplicationContext();
    logger = Supportability.getInstance().getClientLogger(context, LOGGER_ID);

    // Until this runs, every timer call in LaunchpadStatistics answers NOT_INITIALIZED.
    LaunchpadStatistics.initialize(context, cordova);
  }
  
  
  public void onPause(boolean multitasking) {
      // Ends a running timer with the INTERRUPTED type; with no timer running, stopLoadTimer
      // returns NOT_STARTED and logs it as an error.
      LaunchpadStatistics.onSuspend();      
  }


  /**
   *  The final call you receive from cordova for FioriClient methods
   */
  public boolean execute(final String actionString, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

    final FioriClientExecuteAction action = FioriClientExecuteAction.recognize(actionString);

    if (action == FioriClientExecuteAction.NOT_FOUND) {

      logError("Action not found: " + actionString);
      // Returning false lets Cordova report the unknown action; no callback is sent in this case.
      return false;

    }

    // Returning true below only means the action was accepted; the handler answers later, from a
    // pool thread, through callbackContext.
    cordova.getThreadPool().execute(new Runnable() {

      public void run() {
        switch (action) {
          case START_LAUNCHPAD_LOAD_TIMER:
            jsStartLaunchpadLoadTimer(args, callbackContext);
            break;
            
          case STOP_LAUNCHPAD_LOAD_TIMER:
            jsStopLaunchpadLoadTimer(args, callbackContext);      
            break;
            
          case IS_LAUNCHPAD_TIMER_RUNNING:
            jsIsLaunchpadTimerRunning(args, callbackContext);
            break;
            
          default:
            logError("Not handled FioriClient method: " + action.getName());
            callbackContext.error("Not handled FioriClient method: " + action.getName());
        }
      }
    });

    return true;

  }

  /**
   * Expects an optional object such as {"id":"home","timeout":5000}, and each key falls back on
   * its own. A missing id stays "", which startLoadTimer replaces with its default id. A missing
   * timeout stays 0, so no timeout thread starts. A missing or non-object argument keeps both
   * defaults. Only STARTED is reported as success.
   */
  private void jsStartLaunchpadLoadTimer(JSONArray args, CallbackContext callbackContext) {
    String timerId = "";
    int timeout = 0;
    
    JSONObject properties = null;
    try {
      properties = args.getJSONObject(0);
      try {
        timerId = properties.getString("id");
      } catch (JSONException e) {
        timerId = "";
        logDebug("There is no timer id defined in the LaunchpadTimer. Default value will be used.");
      }
      
      try {
        timeout = properties.getInt("timeout");
      } catch (JSONException e) {
        timeout = 0;
        logDebug("No timeout property was defined in the LaunchpadTimer. The timer can only be stopped explicitly.");
      }
    } catch (JSONException e1) {
      logDebug("No properties found in LaunchpadTimer. Default values will be used");
    }
    
    LaunchpadStatisticsReturnType result = LaunchpadStatistics.startLoadTimer(timerId, timeout);
    
    if (result == LaunchpadStatisticsReturnType.STARTED) {
      logDebug("Launchpad-timer started");
      callbackContext.success(result.getMessage());
    } else {
      logError("Error during launchpad-load timer start: " + result.getMessage());
      callbackContext.error(result.getMessage());
    }
  }
    
    /**
     * Reads an optional object whose missing keys default to 0 and SUCCESS. For example,
     * {"tileCount":12,"infoType":"Failed"} ends the timer as FAILED and records 12, while a
     * tileCount of 0 is not recorded at all.
     */
    private void jsStopLaunchpadLoadTimer(JSONArray args, CallbackContext callbackContext) {
        
        int tileCount = 0;
        LaunchpadStatisticsInfoType type = LaunchpadStatisticsInfoType.SUCCESS;
        
        JSONObject properties = null;
        try {
          properties = args.getJSONObject(0);
          
          try {
            tileCount = properties.getInt("tileCount");
          } catch (JSONException e) {
            tileCount = 0;
            logDebug("There is no tileCount in LaunchpadTimer");
          }
          
          try {
            String stringType = properties.getString("infoType");
            type = LaunchpadStatisticsInfoType.recognize(stringType);
          } catch (JSONException e) {
            type = LaunchpadStatisticsInfoType.SUCCESS;
            logDebug("There is no type in LaunchpadTimer");
          }
          
        } catch (JSONException e1) {
          logDebug("No properties found in LaunchpadTimer. Default values will be used");
        }
        
        // An infoType that matches no known type becomes UNDEFINED; the call is rejected here and
        // the running timer is left alone.
        if (type == LaunchpadStatisticsInfoType.UNDEFINED) {
            logError("Undefined launchpad-load info type");
            callbackContext.error("Undefined info type");
            return;
        }
        
        LaunchpadStatisticsReturnType result = LaunchpadStatistics.stopLoadTimer(tileCount, type);

        if(result == LaunchpadStatisticsReturnType.STOPPED) {
          logDebug("Launchpad-timer stopped");
          callbackContext.success(result.getMessage());
        } else {
          logError("Error during launchpad-load timer stop: " + result.getMessage());
          callbackContext.error(result.getMessage());
        }
    }
    
    private void jsIsLaunchpadTimerRunning(JSONArray args, CallbackContext callbackContext) {
        boolean result = LaunchpadStatistics.isTimerRunning();
        callbackContext.success(result ? 1 : 0);
    }
  
  
  /**
   * Before initialize the logger is null, so messages go to the Android log instead; afterwards
   * they are passed on only when the logger's level enables DEBUG.
   */
  private void logDebug(String msg) {
    
      if (logger == null) {
          Log.d("FIORI_CLIENT", "Logger is not initialized! Debug: " + msg);
          return;
      }
      
      if(ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
          logger.logDebug(msg);
      }
  }
  
  /**
   * Same fallback as logDebug, also at Android debug level; after initialize, errors pass only
   * when the logger's level enables ERROR.
   */
  private void logError(String msg) {
      
      if (logger == null) {
          Log.d("FIORI_CLIENT", "Logger is not initialized! Error: " + msg);
          return;
      }
      
      if(ClientLogLevel.ERROR.isEnabled(logger.getLogLevel())) {
          logger.logError(msg);
      }
  }
}
