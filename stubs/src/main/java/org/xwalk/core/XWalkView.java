// Stub: a plain stand-in for the Crosswalk web view, another web engine that is never active in this app.
package org.xwalk.core;

import android.content.Context;
import android.widget.FrameLayout;

public class XWalkView extends FrameLayout {
    public XWalkView(Context context) {
        super(context);
    }

    /**
     * The listener is ignored here, unlike Crosswalk, where it is told of each download the view
     * starts.
     */
    public void setDownloadListener(XWalkDownloadListener listener) {
    }
}
