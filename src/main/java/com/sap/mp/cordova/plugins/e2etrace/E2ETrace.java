package com.sap.mp.cordova.plugins.e2etrace;

import com.sap.mp.cordova.plugins.authProxy.AuthProxyManagerConfigurator;
import com.sap.mp.cordova.plugins.core.ConnectionInfo;
import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.IHttpConversation;
import com.sap.smp.client.httpc.SupportabilityUploaderImpl;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.E2ETraceException;
import com.sap.smp.client.supportability.E2ETraceLevel;
import com.sap.smp.client.supportability.E2ETraceManager;
import com.sap.smp.client.supportability.E2ETraceRequest;
import com.sap.smp.client.supportability.E2ETraceStep;
import com.sap.smp.client.supportability.E2ETraceTransaction;
import com.sap.smp.client.supportability.Supportability;
import com.sap.smp.client.supportability.UploadListener;
import com.sap.smp.client.supportability.UploadResult;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides an interface between JavaScript and those parts of the
 * native Android SDK related to End-to-End Tracing.
 * 
 * Special note on E2E tracing.
 * 
 * The Android SDK API deals with explicit references to the E2ETraceTransaction, E2ETraceStep, and
 * E2ETraceRequest objects.  Normally these are started with methods on their respective parents, in
 * this example E2ETraceManager and E2ETraceStep, and are terminated with the intances themselves as
 * such:
 * 
 *    E2ETraceTransaction tx = _traceManager.startTransaction("someTXName");
 *    E2ETraceStep st = tx.startStep();
 *    E2ETraceRequest req = st.startRequest();
 *    // Do something with the request...
 *    req.endRequest();
 *    st.endStep();
 *    tx.endTransaction();
 * 
 * The JavaScript APIs aren't quite as explicit.  References to step and request objects are not
 * kept in the JavaScript layer, so this plug-in holds the current transaction and step itself and
 * keys pending requests by URL.  If traceBefore or traceAfter gets called while no step is started,
 * the call is ignored.
 */
public class E2ETrace extends SMPBasePlugin
{
	/** The tag this logger will use. */
	static String LOGGER_TAG = "SMP_E2E_TRACE";
	
	/** Logger used by this E2ETrace class. */
	static ClientLogger clientLogger = null;
	
	/** Trace manager obtained from Supportability when the plug-in is initialized. */
	private E2ETraceManager _traceManager;
	
	/** Logging transaction, a singleton. */
	private E2ETraceTransaction _transaction = null;
	
	/** Current trace step.  We capture this reference because it isn't passed back to JavaScript. */
	private E2ETraceStep _traceStep;
	
	/** Map the pending traced HTTP requests to a details request, keyed by URL. */
	private HashMap<String, E2ETraceRequest> _traceRequestMap;
	
	
	/* ------------------------------------------------------------------------
	 * Cordova plug-in interface
	 * ------------------------------------------------------------------------ */

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView)
	{
		super.initialize(cordova, webView);
		clientLogger = super.getLogger(LOGGER_TAG);
		// initialize must run before execute, because every action uses clientLogger and
		// _traceManager. clientLogger is static, so each initialize replaces it for all instances.
		_traceManager = Supportability.getInstance().getE2ETraceManager(cordova.getActivity().getApplicationContext());
	}

	
	/** Provide a plug-in "main" for conforming to the expected Cordova plug-in paradigm. */
	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

		if ("traceBefore".equals(action))
		{
			/*
			 * This API is intended to be part of a trace that looks like this:
			 * 
			 *     startTrace("transactionName");     // SMP-E2E-TRACE by JavaScript
			 *     traceBefore(options);              // ditto
			 *     // an XmlHttpRequest gets initiated by non-interfering plug-in
			 *     traceAfter(url, object);           // SMP-E2E-TRACE by JavaScript
			 *     uploadTrace(connInfo);             // ditto
			 *     
			 * This plug-in does not send or receive the traced HTTP request itself; it only records it.
			 */
			if (_traceStep != null && _traceStep.getStatus() == E2ETraceStep.StepStatus.Started)
			{
				clientLogger.logDebug("traceBefore");
				try {
					// First item is the request object.
					traceBefore(args.getJSONObject(0));
				} catch(JSONException e) {
					clientLogger.logDebug(e.getLocalizedMessage());
					logStackTrace(clientLogger, e);
				}
			}
			return true;
		}
		
		if ("traceAfter".equals(action))
		{
			/* See comments in traceBefore() */
			if (_traceStep != null && _traceStep.getStatus() == E2ETraceStep.StepStatus.Started)
			{
				clientLogger.logDebug("traceAfter");
				try {
					// First item is the request url, second is the response object
					traceAfter(args.getString(0), args.getJSONObject(1));
				} catch(JSONException e) {
					clientLogger.logDebug(e.getLocalizedMessage());
					logStackTrace(clientLogger, e);
				}
			}
			return true;
		}

		if ("uploadTrace".equals(action))
		{
			clientLogger.logDebug("About to upload trace");
			// This checks the manager's active transaction, not the _transaction field, so it also
			// sees a transaction started outside this plug-in.
			final E2ETraceTransaction activeTransaction = _traceManager.getActiveTransaction();
			if (activeTransaction == null) {
				callbackContext.error("A trace must be started before it can be uploaded.  Call startTrace before uploadTrace.");
				clientLogger.logDebug("A trace must be started before it can be uploaded.  Call startTrace before uploadTrace.");
				return true;
			}
			
			// The upload runs on Cordova's thread pool rather than the thread that called execute.
			// If the connection info fails to parse, the URL is malformed or uploadBTX throws, the
			// error callback gets the exception's message.
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try
					{
						ConnectionInfo connectionInfo = new ConnectionInfo(args.getJSONObject(0));
						URL btxURL = null;

						try {
							btxURL = new URL((connectionInfo.useHTTPS) ? "https" : "http",
									connectionInfo.serverName,
									connectionInfo.port,
									"/btx");

						} catch (MalformedURLException e) {
							clientLogger.logDebug(e.getLocalizedMessage());
							logStackTrace(clientLogger, e);
							callbackContext.error(e.getLocalizedMessage());
						}
						if (btxURL != null)
						{
							/* Upload the BTX over a conversation configured by the auth proxy. */
							HttpConversationManager convMan = new HttpConversationManager(E2ETrace.this.cordova.getActivity().getApplicationContext());
							AuthProxyManagerConfigurator configurator = new AuthProxyManagerConfigurator(E2ETrace.this.cordova.getActivity().getApplicationContext());
							configurator.configure(convMan);
							
							IHttpConversation conv = convMan.create(btxURL);
							// The server receives the application connection id from the supplied
							// connection info.
							conv.addHeader("X-SMP-APPCID", connectionInfo.connectionId);
							SupportabilityUploaderImpl uploader = new SupportabilityUploaderImpl(conv, E2ETrace.this.cordova.getActivity().getApplicationContext());

							try
							{
								_traceManager.uploadBTX(uploader, new UploadListener()
								{
									@Override
									public void onUploadSuccess()
									{
										callbackContext.success();
										clientLogger.logDebug("End 2 end trace uploaded sucessfully.");
									}
		
									@Override
									public void onUploadFailure(UploadResult result)
									{
										JSONObject jsonReturnObj = new JSONObject();
										try
										{
											jsonReturnObj.put("statusCode", result.getResponseStatusCode());
											jsonReturnObj.put("statusMessage", result.getHint());
										}
										catch (JSONException e)
										{
											clientLogger.logError("Failed to prepare response code");
										}
										finally
										{
											// This is in finally so JavaScript always gets an
											// error callback, even if building the status object
											// failed partway.
											callbackContext.error(jsonReturnObj);
											clientLogger.logDebug("End 2 end trace uploaded failed.  Status code: "
													+ result.getResponseStatusCode() + ", "
													+ result.getHint());
										}
									}
								});
							}
							catch(E2ETraceException e)
							{
								clientLogger.logDebug(e.getLocalizedMessage());
								logStackTrace(clientLogger, e);
								callbackContext.error(e.getLocalizedMessage());
							}
						}
					} catch(JSONException e) {
						clientLogger.logDebug(e.getLocalizedMessage());
						logStackTrace(clientLogger, e);
						callbackContext.error(e.getLocalizedMessage());
					}
				}
			});
			return true;
		}

		if ("startTrace".equals(action))
		{
			/*
			 * Note that it is permitted for the call to pass in a null.  In this case the name "kapsel"
			 * is used.
			 */
			try
			{
				String transactionName;
	
				transactionName = (args.isNull(0)) ? "kapsel" : args.getString(0);
				clientLogger.logDebug("Starting trace, transaction name is " + transactionName);
				
				// An already started transaction is reused, and the given name is ignored in that
				// case. Its open step and any pending requests in the map are kept.
				E2ETraceTransaction currentTransaction = _traceManager.getActiveTransaction();
				if (currentTransaction != null && currentTransaction.getStatus() == E2ETraceTransaction.TransactionStatus.Started)
				{
					/* Use the current transaction. */
					clientLogger.logDebug("Trace has already started.");
					_transaction = currentTransaction;
					
					E2ETraceStep currentStep = _transaction.getActiveStep();
					if (currentStep != null && currentStep.getStatus() == E2ETraceStep.StepStatus.Started)
					{
						/* Use the current step. */
						_traceStep = currentStep;
					}
					else
					{
						/* Start a new step. */
						_traceStep = _transaction.startStep();
					}
					
					/* As a safety measure in case it didn't get started. */
					if (_traceRequestMap == null)
					{
						_traceRequestMap = new HashMap<String, E2ETraceRequest>();
					}
				}
				else
				{
					/* Neither exists yet so start em. */
					_transaction = _traceManager.startTransaction(transactionName);
					_traceStep = _transaction.startStep();
	
					/* Need a map because both traceBefore() and traceAfter() methods use this transaction's requests. */
					_traceRequestMap = new HashMap<String, E2ETraceRequest>();
				}
			} catch(JSONException e) {
				clientLogger.logDebug(e.getLocalizedMessage());
				logStackTrace(clientLogger, e);
			}
			
			return true;
		}
		if ("endTrace".equals(action))
		{
			clientLogger.logDebug("Ending trace");
			if (_traceStep != null && _traceStep.getStatus() == E2ETraceStep.StepStatus.Started)
			{
				// The step is ended before its transaction. Neither field is cleared, and the
				// Started checks make a repeated endTrace do nothing.
				_traceStep.endStep();
			}
			if (_transaction != null && _transaction.getStatus() == E2ETraceTransaction.TransactionStatus.Started)
			{
				_transaction.endTransaction();
			}
			
			return true;
		}
		if ("setTraceLevel".equals(action))
		{
			/*
			 * Find argument value, if its not there then assume "LOW".
			 * Support Android values for trace levels.
			 */
			String levelStr = args.isNull(0) ? "LOW" : args.getString(0);
			// The level names are case sensitive. An unrecognised string leaves the current level
			// unchanged.
			setTraceLevel(levelStr);

			return true;
		}

		// Returning false tells Cordova the action is not handled by this plug-in.
		return false;
	}

	
	/* ------------------------------------------------------------------------
	 * Interface routines
	 * ------------------------------------------------------------------------ */
	
	/**
	 * A method to create E2ETraceRequest, and save it in the map
	 * @param request The JSONObject holding the method, url and headers of the traced request
	 */
	private void traceBefore(JSONObject request)
	{
		clientLogger.logDebug("traceBefore");
		
		/* Start, mark sending, set sent and count -- all before actually sending the request. */
		E2ETraceRequest traceRequest = _traceStep.startRequest();
		// Sending and sent are marked before the real request goes out, and the sent byte count is
		// 0, because this plug-in never sees the outgoing body.
		traceRequest.markSending();
		traceRequest.markSent();
		traceRequest.setByteCountSent(0);
		
		try {
			String method = request.isNull("method") ? "" : request.getString("method");
			String url = request.isNull("url") ? "" : request.getString("url");
			traceRequest.setRequestLine(method + " " + url);
			
			// The correlation and passport headers are added only when the caller supplies a
			// "headers" object, even an empty one.
			if (request.has("headers")) {
				JSONObject headers = request.getJSONObject("headers");
				Map<String, String> requestHeaders = new HashMap<String, String>();
				for (Iterator iter = headers.keys(); iter.hasNext();) {
					String key = (String) iter.next();
				    // Header values must be JSON strings. Any other type raises
				    // ClassCastException, which the JSONException handler does not catch.
				    requestHeaders.put(key, (String) headers.get(key));
			    }
				
				/* Add the correlation ID as X-CorrelationID header. */
				requestHeaders.put("X-CorrelationID", traceRequest.getCorrelationIDHttpHeader());
				
				requestHeaders.put("SAP-PASSPORT", traceRequest.getPassportHttpHeader());
				
				if (requestHeaders != null && requestHeaders.size() > 0) {
					traceRequest.setRequestHeaders(requestHeaders);
				}
			}
			
			// Keyed by the raw url string, or "" when it is missing. traceAfter must pass exactly
			// the same string. A second traceBefore with the same url replaces the earlier entry,
			// and traceAfter then ends only the later request.
			_traceRequestMap.put(url, traceRequest);
		} catch (JSONException e) {
			clientLogger.logDebug(e.getLocalizedMessage());
			logStackTrace(clientLogger, e);
		}
	}
	
	
	/**
	 * A method to get E2ETraceRequest from the map, add more information about receiving,
	 * and end the trace.
	 * @param requestUrl Key the request in the map
	 * @param response The information which should be sent to server
	 */
	private void traceAfter(String requestUrl, JSONObject response)
	{
		clientLogger.logDebug("traceAfter");
		
		E2ETraceRequest traceRequest = _traceRequestMap.get(requestUrl);
		if (traceRequest == null)
		{
			// No traceBefore started a request for this url string: there is nothing to end.
			clientLogger.logDebug(String.format("No traced request with URL %s is pending.", requestUrl));
			return;
		}
		try
		{
			clientLogger.logDebug(String.format("Traced request with URL %s completed.", requestUrl));
			// A missing or null status is recorded as return code "0".
			int status = response.isNull("status") ? 0 : response.getInt("status");
			traceRequest.setReturnCode(Integer.toString(status));

			if (response.has("data"))
			{
				String data = response.getString("data");
				// This counts characters in the data string, so "héllo" gives 5 regardless of its
				// encoding.
				traceRequest.setByteCountReceived(data.length());
			}

			if (response.has("headers"))
			{
				JSONObject headers = response.getJSONObject("headers");
				Map<String, String> responseHeaders = new HashMap<String, String>();
				for (Iterator iter = headers.keys(); iter.hasNext();) {
					String key = (String) iter.next();
					responseHeaders.put(key, (String) headers.get(key));
					
				}
				
				if (responseHeaders != null && responseHeaders.size() > 0) {
					traceRequest.setResponseHeaders(responseHeaders);
				}
				
			}
		}
		catch(JSONException e)
		{
			clientLogger.logDebug(e.getLocalizedMessage());
			logStackTrace(clientLogger, e);
		}
		finally
		{
			/* Mark the request as received, end it and drop it from the map. */
			traceRequest.markReceiving();
			traceRequest.markReceived();
			traceRequest.endRequest();
			// The entry is removed even when the response could not be parsed, so a URL key always
			// belongs to at most one open request.
			_traceRequestMap.remove(requestUrl);
		}
	}


	/**
	 * This simple method decodes a level string and sets the E2ETraceManager level
	 * accordingly.
	 * 
	 * @param level One of "LOW", "MEDIUM", "HIGH" or "NONE"; other values are ignored.
	 */
	private void setTraceLevel(String level)
	{
		clientLogger.logDebug("Setting trace level to " + level);
		
		if (level.equals("LOW"))
		{
			_traceManager.setE2ETraceLevel(E2ETraceLevel.LOW);
		}
		else if (level.equals("MEDIUM"))
		{
			_traceManager.setE2ETraceLevel(E2ETraceLevel.MEDIUM);
		}
		else if (level.equals("HIGH"))
		{
			_traceManager.setE2ETraceLevel(E2ETraceLevel.HIGH);
		}
		else if (level.equals("NONE"))
		{
			_traceManager.setE2ETraceLevel(E2ETraceLevel.NONE);
		}
	}
	
}
