/*
 * Stand-in for the game SDK host (not served by any registry; see README): sends queued HTTP
 * requests for real, with their headers, and hands each reply body (null when the request fails)
 * and the item's transParam to the item's callback, on the caller's thread (SdkZhanwang queues
 * only bSync items).
 */
package com.netease.ntunisdk.base.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class HTTPQueue {

    private static final Map<String, HTTPQueue> QUEUES = new HashMap<>();

    private HTTPQueue() {
    }

    public static synchronized HTTPQueue getInstance(String name) {
        HTTPQueue queue = QUEUES.get(name);
        if (queue == null) {
            queue = new HTTPQueue();
            QUEUES.put(name, queue);
        }
        return queue;
    }

    public static QueueItem NewQueueItem() {
        return new QueueItem();
    }

    public void addItem(QueueItem item) {
        item.send();
    }

    public static class QueueItem {
        public String method;
        public String url;
        public boolean bSync;
        public HTTPCallback callback;
        public String transParam;
        private Map<String, String> headers = new HashMap<>();

        public void setHeaders(Map<String, String> headers) {
            this.headers = headers;
        }

        void send() {
            String body = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                InputStream in = connection.getResponseCode() < 400
                        ? connection.getInputStream() : connection.getErrorStream();
                body = in == null ? "" : read(in);
                connection.disconnect();
            } catch (IOException e) {
                // no reply: the callback gets a null body
            }
            if (callback != null) {
                callback.processResult(body, transParam);
            }
        }

        private static String read(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
