/*
 * Collects the plugin's shared constants as package-private static finals: configuration keys,
 * action names, values for the local interception proxy, vault key names, and error data. Errors
 * come in three parallel sets: negative integer codes, message texts, and symbolic type strings.
 * Codes are grouped by magnitude. Messages containing %s are templates that callers fill with
 * String.format, as FileKeyManager and HttpsTrustManager do when they build an AuthProxyException.
 * Only KITKAT_API_INT and AUTH_PROXY_TAG are public; every other member is visible only inside
 * this package.
 */
package com.sap.mp.cordova.plugins.authProxy;

class Consts {
    
    /* SMP define */
    final static String SMP_HANDLE_HTTP_REQUESTS = "SAPKapselHandleHttpRequests";
    final static String SMP_USE_MIMETYPE_WORKAROUND = "SAPKapselUseMimetypeWorkaround";
    final static String SMP_USE_FIORI_WORKAROUNDS = "SAPKapselUseFioriWorkaround";
    
    /* Actions and actions params. */
    final static String ACTION_SEND_REQUEST = "sendRequest";
    final static String ACTION_SEND_REQUEST2 = "sendRequest2";

    final static String ACTION_PUT_LOGON_COOKIES_INTO_WEBVIEW = "putLogonCookiesIntoWebview";

    final static String ACTION_SAML_AUTHENTICATION_COMPLETE = "samlAuthenticationComplete";

    final static String ACTION_ADD_HTTPS_CONVERSION_HOST_URL = "addHttpsConversionHostUrl";
    final static String ACTION_GET_HTTPS_CONVERSION_HOSTS = "getHttpsConversionHosts";

    final static String ACTION_IS_INTERCEPTING_REQUESTS = "isInterceptingRequests";
    final static String ACTION_START_INTERCEPTING_IF_NEEDED = "startInterceptingIfNeeded";
    final static String ACTION_STOP_INTERCEPTING = "stopIntercepting";
    
    //Proxy Relative Consts
    final static String INTERCEPTOR_PROXY_HOST = "127.0.0.1"; // localhost
    final static String ACTUAL_URI = "smpKapselActualUriThatHasBeenRedirected";
    final static String EXTRA_REQUEST_INFO = "smpKapselHasExtraRequestInfo";
    final static String EXTRA_FORM_REQUEST_INFO = "smpKapselFormHasExtraRequestInfo";
    final static int SHOW_BASIC_AUTH_PROMPT = 3467;
    final static String REQUEST_ID = "requestId";
    final static String REQUEST_USER_NAME = "userName";
    final static String REQUEST_PASSCODE = "passcode";
    /**
     * Standard HTTP response header name; HTTP header names are case-insensitive, so comparisons
     * against received headers have to ignore case.
     */
    final static String SET_COOKIE = "Set-Cookie";
    final static String SMP_SSL_ERROR_BAD_SERVER_CERTIFICATE = "smpSslErrorBadServerCertificate";
    /**
     * CRLF, the line terminator HTTP/1.x requires after the request line and after each header
     * line, and twice in a row before the body.
     */
    final static String NEWLINE = "\r\n";
    // Vault Key
    final static String VAULT_KEY_CONNECTION_ID = "VK_CONNECTION_ID";
    final static String VAULT_KEY_ENDPOINT_USER = "VK_ENDPOINT_USER";
    final static String VAULT_KEY_ENDPOINT_PASSWORD = "VK_ENDPOINT_PASSWORD";
    final static String VAULT_KEY_HOST_NAME = "VK_HOST_NAME";
    final static String VAULT_KEY_HOST_PORT = "VK_HOST_PORT";
    final static String REST_CHANNEL_ID = "REST";
    final static String PREFERENCE_ID_PREFERRED_CHANNEL = "PREFERENCE_ID_PREFERRED_CHANNEL";
    /**
     * 19 is the Android API level of KitKat (4.4); unlike most members here it is public.
     */
    public static final int KITKAT_API_INT = 19;
    public static final String AUTH_PROXY_TAG = "SMP_AUTH_PROXY";
    
    /* Errors */
    final static int ERR_UNKNOWN = -1;
    /**
     * Codes -1 to -3 cover generic and parameter problems. ERR_UNKNOWN is also the fallback when a
     * lower-level exception has no more specific mapping, as for GeneralSecurityException in
     * FileKeyManager.loadCertificates.
     */
    final static int ERR_INVALID_PARAM_VALUE = -2;
    final static int ERR_MISSING_PARAM = -3;

    /**
     * The -100 band covers action dispatch, certificate loading and validation, timeouts and
     * whitelist rejection.
     */
    final static int ERR_NO_SUCH_ACTION = -100;
    final static int ERR_SYS_CERT_SRC_UNSUPPORTED = -102;
    final static int ERR_CERT_ALIAS_NOT_FOUND = -104;
    final static int ERR_CERT_FILE_NOT_EXIST = -105;
    final static int ERR_CERT_INVALID_FILE_FORMAT = -106;
    final static int ERR_GET_CERT_FAILED = -107;
    final static int ERR_CLIENT_CERT_VALIDATION = -108;
    final static int ERR_SERVER_CERT_VALIDATION = -109;
    final static int ERR_GET_CERT_LOGON_MISSING_LIBRARY = -111;
    final static int ERR_GET_CERT_LOGON_MISSING_METHOD = -112;
    final static int ERR_HTTP_TIMEOUT = -120;
    final static int ERR_DOMAIN_WHITELIST_REJECTION = -121;

    /**
     * The -200 band covers reachability: host unreachable, no network, and server down.
     */
    final static int ERR_UNABLE_TO_REACH_HOST = -201;
    final static int ERR_NO_NETWORK = -202;
    final static int ERR_SERVER_IS_DOWN = -203;
    
    /**
     * The -300 band covers server certificate trust and a common name that does not match the URL.
     */
    final static int ERR_SERVER_CERTIFICATE_NOT_TRUST = -301;
    final static int ERR_SERVER_CERTIFICATE_COMMON_NAME_DOES_NOT_MATCH_URL = -302;
    
    /**
     * -404 mirrors the HTTP status code for a missing resource.
     */
    final static int ERR_FILE_NOT_FOUND = -404;

    /**
     * Templates with %s take one detail argument; for example, formatting
     * ERR_MSG_CERT_ALIAS_NOT_FOUND with alias client yields: Certificate key "client" not found in
     * the keystore. Messages without %s are passed unchanged.
     */
    final static String ERR_MSG_UNKNOWN = "Unknown Error. Details : %s.";
    final static String ERR_MSG_INVALID_PARAM_VALUE = "Invalid Parameter Value for parameter: %s.";
    final static String ERR_MSG_MISSING_PARAM = "Missing a required parameter: %s.";
    final static String ERR_MSG_NO_SUCH_ACTION = "Invalid action specified: %s.";
    final static String ERR_MSG_FILE_CERT_SRC_UNSUPPORTED = "Using a certificate from file is not supported on this platform.";
    final static String ERR_MSG_SYS_CERT_SRC_UNSUPPORTED = "Using a certificate from the system keychain is not supported on this platform.";
    final static String ERR_MSG_CERT_ALIAS_NOT_FOUND = "Certificate key \"%s\" not found in the keystore.";
    final static String ERR_MSG_CERT_FILE_NOT_EXIST = "Certificate file does not exist: %s.";
    final static String ERR_MSG_CERT_INVALID_FILE_FORMAT = "Incorrect certificate file format.";
    final static String ERR_MSG_GET_CERT_LOGON_MISSING_LIBRARY = "Missing library required to get Logon Manager certificate.";
    final static String ERR_MSG_GET_CERT_LOGON_MISSING_METHOD = "Missing method required to get Logon Manager certificate.";
    final static String ERR_MSG_GET_CERT_LOGON_EXCEPTION = "Could not get certificate from Logon Manager. Details: %s.";
    final static String ERR_MSG_CLIENT_CERT_VALIDATION = "Certificate could not be used for connecting to the server. Details :%s.";
    /**
     * Filled with the CertificateException's localized message when HttpsTrustManager rejects a
     * server chain.
     */
    final static String ERR_MSG_SERVER_CERT_VALIDATION = "The server certificate failed validation on client side. Details :%s.";
    final static String ERR_MSG_HTTP_TIMEOUT = "Timeout connecting to the server.";
    final static String ERR_MSG_DOMAIM_WHITELIST_REJECTION = "ERROR whitelist rejection: url='%s'";
    
    final static String EXCEPTION_MESSAGE_FAILURE_SSL_LIBRARY = "Read error: Failure in SSL library, usually a protocol error";
    /**
     * Message of the IllegalStateException that HttpsTrustManager throws when the default
     * TrustManagerFactory yields no X509TrustManager.
     */
    final static String EXCEPTION_MESSAGE_TRUST_MANAGER = "Cannot find the system trust manager.";

    final static String ERR_MSG_UNABLE_TO_REACH_HOST = "Unable to reach the host: URL='%s'";
    final static String ERR_MSG_NO_NETWORK = "Network is currently not available.";
    final static String ERR_MSG_SERVER_IS_DOWN = "Server is down. Unable to reach the server: URL='%s'";
    final static String ERR_MSG_SERVER_CERTIFICATE_NOT_TRUST = "The CA that signed the URL '%s' is not trusted by your device.";
    final static String ERR_MSG_SERVER_CERTIFICATE_COMMON_NAME_DOES_NOT_MATCH_URL = "The common name used by the server certificate does not match the URL: '%s'";
    final static String ERR_MSG_FILE_NOT_FOUND = "File not found.";
    
    /**
     * Symbolic names for error categories, one each for reachability, timeout, certificate and
     * file cases; they parallel the numeric codes but are strings.
     */
    final static String ERR_TYPE_UNABLE_TO_REACH_HOST = "Err_Type_UnableToReachHost";
    final static String ERR_TYPE_HTTP_TIMEOUT = "Err_Type_TimeOut";
    final static String ERR_TYPE_NO_NETWORK = "Err_Type_NoNetwork";
    final static String ERR_TYPE_SERVER_IS_DOWN = "Err_Type_ServerIsDown";
    final static String ERR_TYPE_SERVER_CERTIFICATE_NOT_TRUST = "Err_Type_ServerCertificateNotTrust";
    final static String ERR_TYPE_SERVER_CERTIFICATE_COMMON_NAME_DOES_NOT_MATCH_URL = "Err_Type_ServerCertificateCommonNameDoesNotMatchURL";
    final static String ERR_TYPE_SERVER_CERTIFICATE_VALIDATION = "Err_Type_ServerCertificateValidation";
    final static String ERR_TYPE_CLIENT_CERTIFICATE_VALIDATION = "Err_Type_ClientCertificateValidation";
    
    final static String ERR_TYPE_FILE_NOT_FOUND = "Err_Type_FileNotFound";

}
