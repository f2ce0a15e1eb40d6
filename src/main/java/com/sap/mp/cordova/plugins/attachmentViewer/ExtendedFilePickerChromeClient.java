package com.sap.mp.cordova.plugins.attachmentViewer;

import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * The web view's chrome client with file upload support: Cordova's chrome client answers
 * &lt;input type="file"&gt; with the system's file chooser.
 */
class ExtendedFilePickerChromeClient extends SystemWebChromeClient {

    ExtendedFilePickerChromeClient(AttachmentViewer plugin, SystemWebViewEngine engine) {
        // The engine is handed to Cordova's chrome client, which uses it to start the file chooser
        // and receive its result.
        super(engine);
    }

    /** The file chooser asks for no runtime permission, so no request waits on a result. */
    void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
