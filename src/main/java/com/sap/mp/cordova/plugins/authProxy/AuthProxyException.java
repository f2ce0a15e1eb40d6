/*
 * Carries an error code and a description for a Cordova caller, with an optional native error code
 * and an optional cause attached through initCause.
 */
package com.sap.mp.cordova.plugins.authProxy;

/**
 * Makes it easy to construct an exception 
 * that can be reported to a Cordova caller
 */
public class AuthProxyException extends Exception {

	private static final long serialVersionUID = 5341984283525173541L;
	private int _errorCode;
	private String _description;
	/**
	 * Stays null unless a constructor taking nativeErrorCode was used, so callers must handle
	 * null.
	 */
	private Integer _nativeErrorCode = null;
	
	AuthProxyException(int errorCode, String desc) {
		_errorCode = errorCode;
		_description = desc;
	}
	
	AuthProxyException(int errorCode, String desc, Exception originalException ) {
		_errorCode = errorCode;
		_description = desc;
		initCause(originalException);
	}
	
	AuthProxyException(int errorCode, String desc, int nativeErrorCode) {
		_errorCode = errorCode;
		_description = desc;
		_nativeErrorCode = nativeErrorCode;
	}
	
	AuthProxyException(int errorCode, String desc, int nativeErrorCode, Exception originalException) {
		_errorCode = errorCode;
		_description = desc;
		_nativeErrorCode = nativeErrorCode;
		initCause(originalException);
	}
	
	int getErrorCode() {
		return _errorCode;
	}
	
	Integer getNativeErrorCode() {
		return _nativeErrorCode;
	}

	@Override
	public String getMessage() {
		return _description;
	}
}
