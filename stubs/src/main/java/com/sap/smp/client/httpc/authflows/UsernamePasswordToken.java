// Stub: part of a small working replacement for the vendor HTTP conversation library (not the vendor's code).
package com.sap.smp.client.httpc.authflows;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class UsernamePasswordToken {
    final String username;
    final String password;

    public UsernamePasswordToken(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /** The Authorization header value for Basic authentication. */
    String basicAuthorization() {
        return "Basic " + Base64.encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
