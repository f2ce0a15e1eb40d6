// Stub: the vendor request library's listener for the result of a request.
package com.sap.mobile.lib.request;

public interface INetListener {
    void onSuccess(IRequest request, IResponse response);

    void onError(IRequest request, IResponse response, IRequestStateElement requestState);
}
