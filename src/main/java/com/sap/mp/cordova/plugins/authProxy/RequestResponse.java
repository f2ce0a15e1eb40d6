/*
 * Bundles the outcome of an HTTP request (status code, body stream, headers as JSON, the
 * connection, content types and a message) into one object that is set once in the constructor and
 * then only read through getters, since no setter exists.
 */
package com.sap.mp.cordova.plugins.authProxy;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

public class RequestResponse
    {
        private int _status;
        private InputStream _inputStream;
        private JSONObject _responseHeaders;
        private HttpURLConnection _urlConnection;
        private List<String> _contentTypes;
        private String _message;
        
        /**
         * Stores each argument by reference, with no copying and no null checks, so the caller's
         * stream, list and connection are the same objects that later readers of this result get.
         */
        public RequestResponse(int status, InputStream inputStream, 
            JSONObject responseHeaders, HttpURLConnection urlConnection, 
            List<String> contentTypes, String message)
        {
            super();
            _status = status;
            _inputStream = inputStream;
            _responseHeaders = responseHeaders;
            _urlConnection = urlConnection;
            _contentTypes = contentTypes;
            _message = message;
        }
        
        public int getStatus() {
            return _status;
        }
        
        public InputStream getInputStream() {
            return _inputStream;
        }
        
        public JSONObject getResponseHeaders() {
            return _responseHeaders;
        }
        
        public HttpURLConnection getUrlConnection() {
            return _urlConnection;
        }
        
        public List<String> getContentTypes() {
            return _contentTypes;
        }
        
        public String getMessage() {
            return _message;
        }
	}
