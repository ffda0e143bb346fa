/*
 * Stand-in for Facebook's Android SDK 3 Request: a Graph API request sent over HTTP with okhttp to
 * the Graph base URL of system property facebook.graph.url (default https://graph.facebook.com),
 * with its parameters and the session's access token in the query.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;

public class Request {
    private static final String TAG = "FacebookRequest";
    private static final OkHttpClient client = new OkHttpClient();

    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session session;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private Bundle parameters;
    private Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
        return new Request(session, graphPath, null, HttpMethod.GET, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Sends the request on the calling thread and calls the callback there. */
    public Response executeAndWait() {
        Response response = send();
        if (callback != null) {
            callback.onCompleted(response);
        }
        return response;
    }

    /** Sends the requests in turn on a thread of their own; the callbacks run on the main thread. */
    public static void executeBatchAsync(final Request... requests) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                for (final Request request : requests) {
                    final Response response = request.send();
                    mainHandler.post(new Runnable() {
                        public void run() {
                            if (request.callback != null) {
                                request.callback.onCompleted(response);
                            }
                        }
                    });
                }
            }
        }, "facebook batch").start();
    }

    private Response send() {
        HttpUrl.Builder url = HttpUrl.parse(System.getProperty("facebook.graph.url", "https://graph.facebook.com"))
                .newBuilder();
        for (String segment : graphPath.split("/")) {
            url.addPathSegment(segment);
        }
        for (String key : parameters.keySet()) {
            url.addQueryParameter(key, String.valueOf(parameters.get(key)));
        }
        if (session != null && session.getAccessToken() != null) {
            url.addQueryParameter("access_token", session.getAccessToken());
        }
        com.squareup.okhttp.Request.Builder http = new com.squareup.okhttp.Request.Builder().url(url.build());
        // Only GET and DELETE exist here, so no request can POST data as the SDK's can.
        if (httpMethod == HttpMethod.DELETE) {
            http.delete();
        }
        Log.d(TAG, httpMethod + " " + graphPath);
        try {
            com.squareup.okhttp.Response httpResponse = client.newCall(http.build()).execute();
            return Response.fromHttp(httpResponse.code(), httpResponse.body().string());
        } catch (IOException e) {
            Log.e(TAG, graphPath + " failed: " + e);
            return new Response(null, null, new FacebookRequestError(-1, e.getClass().getSimpleName(), e.getMessage()));
        }
    }
}
