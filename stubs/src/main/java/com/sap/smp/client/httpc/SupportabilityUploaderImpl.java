// Stub: part of a small working replacement for the vendor HTTP conversation library (not the vendor's code).
package com.sap.smp.client.httpc;

import android.content.Context;

import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.supportability.SupportabilityUploader;
import com.sap.smp.client.supportability.UploadListener;
import com.sap.smp.client.supportability.UploadResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** POSTs the logs or traces through the conversation, on the calling thread; a 2xx answer is a success. */
public class SupportabilityUploaderImpl implements SupportabilityUploader {
    private final IHttpConversation conversation;

    public SupportabilityUploaderImpl(IHttpConversation conversation, Context context) {
        this.conversation = conversation;
    }

    @Override
    public void upload(final byte[] body, String contentType, final UploadListener listener) {
        conversation.setMethod(HttpMethod.POST);
        conversation.addHeader("Content-Type", contentType);
        conversation.setRequestListener((ISendEvent event) -> event.getStream().write(body));
        conversation.setResponseListener((IReceiveEvent event) -> {
            int status = event.getResponseStatusCode();
            String answer = read(event.getStream());
            if (status >= 200 && status < 300) {
                listener.onUploadSuccess();
            } else {
                listener.onUploadFailure(new Result(status, answer));
            }
        });
        try {
            ((HttpConversation) conversation).send();
        } catch (IOException e) {
            listener.onUploadFailure(new Result(0, e.toString()));
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static class Result implements UploadResult {
        private final int status;
        private final String hint;

        Result(int status, String hint) {
            this.status = status;
            this.hint = hint;
        }

        @Override
        public int getResponseStatusCode() {
            return status;
        }

        @Override
        public String getHint() {
            return hint;
        }
    }
}
