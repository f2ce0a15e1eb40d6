// Stub: part of a small working replacement for the vendor HTTP conversation library (not the vendor's code).
package com.sap.smp.client.httpc.authflows;

import android.content.Context;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.IManagerConfigurator;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.filters.IRequestFilter;
import com.sap.smp.client.httpc.filters.IRequestFilterChain;
import com.sap.smp.client.httpc.filters.IResponseFilter;
import com.sap.smp.client.httpc.filters.IResponseFilterChain;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Adds the Basic authentication flow to a manager: a 401 with a Basic challenge asks the provider
 * for credentials and sends the request again with them; credentials that were accepted go with
 * later requests to the same host and port. The SAML2 web login (an identity provider's sign-in)
 * is not rebuilt: its provider is only kept, and such a response is delivered as it came.
 */
public class CommonAuthFlowsConfigurator implements IManagerConfigurator {
    private UsernamePasswordProvider basicAuthProvider;
    private SAML2ConfigProvider saml2ConfigProvider;

    public CommonAuthFlowsConfigurator(Context context) {
    }

    public CommonAuthFlowsConfigurator supportSaml2AuthUsing(SAML2ConfigProvider provider) {
        saml2ConfigProvider = provider;
        return this;
    }

    public CommonAuthFlowsConfigurator supportBasicAuthUsing(UsernamePasswordProvider provider) {
        basicAuthProvider = provider;
        return this;
    }

    @Override
    public HttpConversationManager configure(HttpConversationManager manager) {
        if (basicAuthProvider != null) {
            BasicAuthFlow flow = new BasicAuthFlow(basicAuthProvider);
            manager.addRequestFilter(flow);
            manager.addResponseFilter(flow);
        }
        return manager;
    }

    private static class BasicAuthFlow implements IRequestFilter, IResponseFilter {
        private final UsernamePasswordProvider provider;
        /** Authorization value per host:port: the one to send, and the one that was sent last. */
        private final Map<String, String> authorizations = new ConcurrentHashMap<String, String>();
        private final Map<String, String> sent = new ConcurrentHashMap<String, String>();

        BasicAuthFlow(UsernamePasswordProvider provider) {
            this.provider = provider;
        }

        @Override
        public Object filter(ISendEvent event, IRequestFilterChain chain) {
            String key = key(event.getRequestURL());
            String authorization = authorizations.get(key);
            if (authorization == null) {
                Object token = provider.onCredentialsNeededUpfront(event);
                if (token instanceof UsernamePasswordToken) {
                    authorization = ((UsernamePasswordToken) token).basicAuthorization();
                }
            }
            if (authorization != null) {
                event.getRequestHeaders().put("Authorization", authorization);
            }
            String sending = event.getRequestHeaders().get("Authorization");
            if (sending != null) {
                sent.put(key, sending);
            } else {
                sent.remove(key);
            }
            return chain.filter();
        }

        @Override
        public Object filter(IReceiveEvent event, IResponseFilterChain chain) throws IOException {
            String key = key(event.getResponseURL());
            if (event.getResponseStatusCode() == 401 && isBasicChallenge(event.getResponseHeaders().get("WWW-Authenticate"))) {
                authorizations.remove(key);
                Object token = provider.onCredentialsNeededForChallenge(event);
                if (token instanceof UsernamePasswordToken) {
                    String authorization = ((UsernamePasswordToken) token).basicAuthorization();
                    // The same credentials again would only be refused again: the 401 is delivered.
                    if (!authorization.equals(sent.get(key))) {
                        authorizations.put(key, authorization);
                        return RESTART_SIGNAL;
                    }
                }
            }
            return chain.filter();
        }

        @Override
        public Object getDescriptor() {
            return null;
        }

        private static boolean isBasicChallenge(List<String> challenges) {
            if (challenges != null) {
                for (String challenge : challenges) {
                    if (challenge.regionMatches(true, 0, "Basic", 0, 5)) {
                        return true;
                    }
                }
            }
            return false;
        }

        private static String key(URL url) {
            return url.getHost() + ":" + (url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
        }
    }
}
