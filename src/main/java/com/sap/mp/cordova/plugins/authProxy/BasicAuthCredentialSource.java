/*
 * Enumerates the possible sources of Basic authentication credentials, including none.
 */
package com.sap.mp.cordova.plugins.authProxy;

enum BasicAuthCredentialSource{NONE, CACHE, LOGON, DIALOG, URL, PROVIDED, DIALOG_CORRECTING_LOGON}
