// Stand-in for com.ihsanbal.logging.LoggingInterceptor (ihsanbal LoggingInterceptor, served on
// JitPack only): adds the builder's headers to every request and, when loggable, logs each request
// and response with android.util.Log.
package com.ihsanbal.logging;

import android.util.Log;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class LoggingInterceptor implements Interceptor {

    private final Builder builder;

    private LoggingInterceptor(Builder builder) {
        this.builder = builder;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder requestBuilder = chain.request().newBuilder();
        for (Map.Entry<String, String> header : builder.headers.entrySet()) {
            requestBuilder.header(header.getKey(), header.getValue());
        }
        Request request = requestBuilder.build();

        boolean logging = builder.loggable && builder.level != Level.NONE;
        if (logging) {
            String line = request.method() + " " + request.url();
            if (builder.level == Level.HEADERS) {
                line += "\n" + request.headers();
            }
            // Unlike the ihsanbal library, which also prints request and response bodies, this
            // stub logs only the method, URL, status line, timing and, at HEADERS, the headers;
            // bodies are never read.
            Log.println(builder.priority, builder.requestTag, line);
        }

        long start = System.nanoTime();
        Response response = chain.proceed(request);
        if (logging) {
            long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
            String line = response.code() + " " + response.message() + " " + response.request().url()
                    + " (" + tookMs + " ms)";
            if (builder.level == Level.HEADERS) {
                line += "\n" + response.headers();
            }
            Log.println(builder.priority, builder.responseTag, line);
        }
        return response;
    }

    public static class Builder {
        private boolean loggable;
        private Level level = Level.BASIC;
        private int priority = Log.INFO;
        private String requestTag = "LoggingI";
        private String responseTag = "LoggingI";
        private final Map<String, String> headers = new LinkedHashMap<>();

        public Builder loggable(boolean loggable) {
            this.loggable = loggable;
            return this;
        }

        public Builder setLevel(Level level) {
            this.level = level;
            return this;
        }

        /** Priority of the log lines, as android.util.Log's (Log.INFO is 4). */
        public Builder log(int priority) {
            this.priority = priority;
            return this;
        }

        /** Tag of the request lines. */
        public Builder request(String tag) {
            this.requestTag = tag;
            return this;
        }

        /** Tag of the response lines. */
        public Builder response(String tag) {
            this.responseTag = tag;
            return this;
        }

        /** A header set on every request. */
        public Builder addHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public LoggingInterceptor build() {
            return new LoggingInterceptor(this);
        }
    }
}
