// Stub: the vendor request library's request, as far as its listeners read it.
package com.sap.mobile.lib.request;

public interface IRequest {
    int getRequestMethod();
}
