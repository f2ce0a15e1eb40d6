/*
 * Reads authentication settings from a JSON configuration held for the object's lifetime. The
 * three SAML getters each walk the same path: the first element of the "saml" array, then its
 * "data" object, and return one string from it. getCertSource looks at the first element of the
 * "clientCert" array and turns a "logon" type into a certificate source. A missing level gives
 * null rather than an exception.
 */
package com.sap.mp.cordova.plugins.authProxy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Wraps the JSON authentication configuration (SAML and client certificate settings).
 */
public class AuthConfiguration {
	
	/**
	 * May be null; every getter checks for this and then returns null.
	 */
	private JSONObject _jsonConfiguration;
	
	public AuthConfiguration( JSONObject jsonConfig ) {
		_jsonConfiguration = jsonConfig;
	}
	
	public String getSAMLAuthChallengeHeader( ) {
        String samlHeader = null;
        if( _jsonConfiguration != null ) {
        	JSONArray samlConfigArray = _jsonConfiguration.optJSONArray("saml");
        	if( samlConfigArray != null ) {
        		// Only index 0 is consulted and later elements are ignored; optJSONObject returns
        		// null for an empty array or a non-object element.
        		JSONObject firstElem = samlConfigArray.optJSONObject(0);
        		if( firstElem != null ) {
        			JSONObject jsonData = firstElem.optJSONObject("data");
        			if( jsonData != null ) {
        				// For
        				// {"saml":[{"data":{"saml2.web.redirect.identifyingHeader.name":"X-Id"}}]}
        				// this yields "X-Id"; org.json optString returns an empty string, not
        				// null, when the key itself is missing.
        				samlHeader = jsonData.optString("saml2.web.redirect.identifyingHeader.name" );
        			}
        		}
        	}
        }
        // Null here means the configuration, the array, its first element or the data object was
        // absent; a missing key gives an empty string and is not logged.
        if( samlHeader == null ) {
        	AuthProxy.clientLogger.logDebug("SAML identifying header does not exist in this AuthConfiguration.");
        }
        return samlHeader;
	}

	public String getRedirectParam( ) {
        String redirectParam = null;
        if( _jsonConfiguration != null ) {
        	JSONArray samlConfigArray = _jsonConfiguration.optJSONArray("saml");
        	if( samlConfigArray != null ) {
        		JSONObject firstElem = samlConfigArray.optJSONObject(0);
        		if( firstElem != null ) {
        			JSONObject jsonData = firstElem.optJSONObject("data");
        			if( jsonData != null ) {
        				// Same lookup path as the header getter; only the key differs.
        				redirectParam = jsonData.optString("saml2.web.redirect.finish.endpoint.param");
        			}
        		}
        	}
        }
        if( redirectParam == null ) {
        	AuthProxy.clientLogger.logDebug("SAML endpoint parameter does not exist in this AuthConfiguration.");
        }
        return redirectParam;
	}
	
	
	public String getEndpoint( ) {
		String endpoint = null;
        if( _jsonConfiguration != null ) {
        	JSONArray samlConfigArray = _jsonConfiguration.optJSONArray("saml");
        	if( samlConfigArray != null ) {
        		JSONObject firstElem = samlConfigArray.optJSONObject(0);
        		if( firstElem != null ) {
        			JSONObject jsonData = firstElem.optJSONObject("data");
        			if( jsonData != null ) {
        				endpoint = jsonData.optString("saml2.web.redirect.finish.endpoint");
        			}
        		}
        	}
        }
        if( endpoint == null ) {
        	AuthProxy.clientLogger.logDebug("SAML endpoint does not exist in this AuthConfiguration.");
        }
		return endpoint;
	}
	
	public CertSource getCertSource() {
		if( _jsonConfiguration != null ) {
        	JSONArray clientCertArray = _jsonConfiguration.optJSONArray("clientCert");
        	if( clientCertArray != null ) {
        		JSONObject firstElem = clientCertArray.optJSONObject(0);
        		if( firstElem != null ) {
        			// A missing "type" gives an empty string, which fails the comparison below, so
        			// the method returns null.
        			String type = firstElem.optString("type");
        			if( type != null ) {
        				// Matched case-insensitively, so "Logon" or "LOGON" also select the Logon
        				// manager; any other type falls through to null.
        				if ( type.equalsIgnoreCase("logon") ) {
    						JSONObject jso = new JSONObject();

    						try {
    							jso.put(CertSource.CERT_SOURCE, CertSource.CERT_FROM_LOGON_MANAGER);
    							// The created source carries only the Source key set to the Logon
    							// value; path, password and the other fields stay absent.
    							return CertSource.create( jso );
    						} catch (AuthProxyException e) {
    							AuthProxy.clientLogger.logError("AuthProxyException while creating CertSource object: " + e.getLocalizedMessage());
    							AuthProxy.logStackTrace(AuthProxy.clientLogger, e);
    						} catch (JSONException e) {
    							AuthProxy.clientLogger.logError("JSONException while creating CertSource object: " + e.getLocalizedMessage());
    							AuthProxy.logStackTrace(AuthProxy.clientLogger, e);
    						}
        				}
        			}
        		}
        	}
        }
		// Also reached after an exception in creating the source has been logged.
		return null;
	}
}
