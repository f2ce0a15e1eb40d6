/*
 * Base Cordova plugin that gets the supportability log manager from the application context and
 * hands subclasses loggers writing to file system and console, plus a helper that logs exceptions.
 */
package com.sap.mp.cordova.plugins.core;

import android.content.Context;

import com.sap.smp.client.supportability.ClientLogDestination;
import com.sap.smp.client.supportability.ClientLogManager;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;

import java.util.EnumSet;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class SMPBasePlugin extends CordovaPlugin {

	/**
	 * Static, so every subclass instance shares one manager, and each initialize call replaces it.
	 */
	protected static ClientLogManager logManager;
	private Context appContext;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		appContext = cordova.getActivity().getApplicationContext();
		logManager = Supportability.getInstance().getClientLogManager(
				appContext);
	}

	/**
	 * Rebuilds the manager when it is null, which relies on appContext set by initialize; the
	 * destinations for this ID are set again on every call.
	 */
	protected ClientLogger getLogger(String loggerID) {
		if (logManager == null)
			logManager = Supportability.getInstance().getClientLogManager(
					appContext);

		logManager.setLogDestination(EnumSet.of(
				ClientLogDestination.FILESYSTEM, ClientLogDestination.CONSOLE),
				loggerID);
		return logManager.getLogger(loggerID);
	}

	public static void logStackTrace(ClientLogger logger, Exception se) {
		logger.logError(se.getClass().getName() + ": "
				+ se.getLocalizedMessage());
		StackTraceElement[] elements = se.getStackTrace();
		// Each stack frame becomes its own error entry, after the type-and-message line.
		for (int i = 0; i < elements.length; i++) {
			logger.logError(elements[i].toString());
		}
	}

}
