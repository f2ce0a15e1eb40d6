// Stub: part of a small working replacement for the vendor HTTP conversation library (not the vendor's code).
package com.sap.smp.client.httpc;

import android.content.Context;

import com.sap.smp.client.httpc.filters.IRequestFilter;
import com.sap.smp.client.httpc.filters.IResponseFilter;

import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;

/** Makes conversations that share its executor, key managers and filters. */
public class HttpConversationManager {
    private static final ExecutorService defaultExecutor = Executors.newCachedThreadPool();

    final Context context;
    final List<IRequestFilter> requestFilters = new CopyOnWriteArrayList<IRequestFilter>();
    final List<IResponseFilter> responseFilters = new CopyOnWriteArrayList<IResponseFilter>();
    private final List<KeyManager> keyManagers = new CopyOnWriteArrayList<KeyManager>();
    volatile Executor executor = defaultExecutor;

    public HttpConversationManager(Context context) {
        this.context = context;
    }

    public IHttpConversation create(URL url) {
        return new HttpConversation(this, url);
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    /** The key manager offers client certificates to https servers that ask for one. */
    public boolean addKeyManager(X509KeyManager keyManager) {
        return keyManagers.add(keyManager);
    }

    public void addRequestFilter(IRequestFilter filter) {
        requestFilters.add(filter);
    }

    public void addResponseFilter(IResponseFilter filter) {
        responseFilters.add(filter);
    }

    /** Null keeps the default socket factory. */
    SSLSocketFactory socketFactory() throws GeneralSecurityException {
        if (keyManagers.isEmpty()) {
            return null;
        }
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.toArray(new KeyManager[0]), null, null);
        return sslContext.getSocketFactory();
    }
}
