// Stub: the vendor request library's request state; no HTTP response means the server was unreachable.
package com.sap.mobile.lib.request;

import org.apache.http.HttpResponse;

public interface IRequestStateElement {
    HttpResponse getHttpResponse();
}
