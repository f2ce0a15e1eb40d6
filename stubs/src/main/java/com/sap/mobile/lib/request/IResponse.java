// Stub: the vendor request library's response, as far as its listeners read it.
package com.sap.mobile.lib.request;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;

public interface IResponse {
    StatusLine getStatusLine();

    HttpEntity getEntity();
}
