/*
 * Holds the parameters of one HTTP request: method, URL, JSON headers, a string or byte body,
 * credentials, timeout, CertSource, challenge, cache and redirect flags, and an AuthConfiguration.
 * Each of the three constructors fills a different subset, and the fields it skips keep their
 * defaults: timeout 60, caching and redirects on, challenge handling off, and everything else
 * null. Getters are package-private while setters are public, so code outside the package can fill
 * a RequestInfo but only this package reads it back.
 */
package com.sap.mp.cordova.plugins.authProxy;

import org.json.JSONObject;

public class RequestInfo {

    /* Member variables */
    private String _method = null;
    private String _url = null;
    private JSONObject _headers = null;
    private String _requestBodyString = null;
    /**
     * No constructor sets the byte body; only setRequestBodyBytes does. It is kept apart from the
     * string body, so both can be set at once.
     */
    private byte[] _requestBodyBytes = null;
    private String _userName = null;
    private String _password = null;
    /**
     * The default of 60 holds only with the no-argument constructor; the three others overwrite it
     * with their timeout argument.
     */
    private int _timeout = 60;
    private CertSource _certSource = null;
    private boolean _handleChallenges = false;
    private boolean _useCache = true;
    private AuthConfiguration _authConfiguration;
    
    private boolean _followRedirects = true;
    
    public RequestInfo() {
    }
    
    public RequestInfo(String method, String url, JSONObject headers, String requestBody, String userName, String password, int timeout, CertSource certSource) {
        this._method = method;
        this._url = url;
        // Headers and the other objects are stored by reference, so later changes the caller makes
        // to the JSONObject show up here.
        this._headers = headers;
        this._requestBodyString = requestBody;
        this._userName = userName;
        this._password = password;
        this._timeout = timeout;
        this._certSource = certSource;
    }
    
    /**
     * Same as the constructor above plus the challenge flag, which otherwise stays false.
     */
    public RequestInfo(String method, String url, JSONObject headers, String requestBody, String userName, String password, int timeout, CertSource certSource, boolean handleChallenges) {
        this._method = method;
        this._url = url;
        this._headers = headers;
        this._requestBodyString = requestBody;
        this._userName = userName;
        this._password = password;
        this._timeout = timeout;
        this._certSource = certSource;
        this._handleChallenges = handleChallenges;
    }

    /**
     * Takes an AuthConfiguration in place of user name, password and CertSource, which stay null
     * here.
     */
    public RequestInfo(String method, String url, JSONObject headers, String requestBody, int timeout, boolean handleChallenges, AuthConfiguration authConfiguration) {
    	this._method = method;
    	this._url = url;
    	this._headers = headers;
    	this._requestBodyString = requestBody;
    	this._timeout = timeout;
    	this._handleChallenges = handleChallenges;
    	this._authConfiguration = authConfiguration;
    }


    /* 
     * Getters on from the RequestInfo instance 
     */

    String getMethod() {
        return this._method;
    }
    
    String getUrl() {
        return this._url;
    }
    
    JSONObject getHeaders() {
        return this._headers;
    }

    String getRequestBody() {
        return this._requestBodyString;
    }
    
    /**
     * May be null even when getRequestBody returns a value, and the reverse.
     */
    byte[] getRequestBodyBytes() {
    	return this._requestBodyBytes;
    }

    String getUserName() {
        return this._userName;
    }
    
    String getPassword() {
        return this._password;
    }
    
    int getTimeout() {
        return this._timeout;
    }
    
    CertSource getCertSource() {
        return this._certSource;
    }
    
    boolean getHandleChallenges() {
        return this._handleChallenges;
    }

    boolean getUseCache() {
    	return this._useCache;
    }
    
    AuthConfiguration getAuthConfiguration() {
    	return this._authConfiguration;
    }

    boolean getFollowRedirects() {
    	return this._followRedirects;
    }

    /*
     * Setters on the RequestInfo instance 
     */
    
    public void setMethod(String method) {
        _method = method;
    }

    public void setUrl(String url) {
        _url = url;
    }

    public void setHeaders(JSONObject headers) {
        _headers = headers;
    }

    public void setRequestBody(String requestBody) {
        _requestBodyString = requestBody;
    }
    
    public void setRequestBodyBytes(byte[] requestBody) {
    	_requestBodyBytes = requestBody;
    }
    
    public void setUserName(String userName) {
        _userName = userName;
    }

    public void setPassword(String password) {
        _password = password;
    }

    public void setTimeout(int timeout) {
        _timeout = timeout;
    }

    public void setCertSource(CertSource certSource) {
        _certSource = certSource;
    }
    
    public void setHandleChallenges(boolean handleChallenges) {
        _handleChallenges = handleChallenges;
    }

    public void setUseCache(boolean useCache) {
    	_useCache = useCache;
    }
    
    public void setAuthConfiguration(AuthConfiguration authConfiguration) {
    	_authConfiguration = authConfiguration;
    }
    
    public void setFollowRedirects(boolean followRedirects) {
    	_followRedirects = followRedirects;
    }
    
}
