package com.sap.mp.cordova.plugins.attachmentViewer;

import android.support.v4.content.FileProvider;

/**
 * The content provider that hands attachments under files/attachments/ to viewer apps, declared in
 * the manifest with the authority package name plus ".KapselAttachmentViewer".
 */
public class FileProviderWithWorkaround extends FileProvider {
}
