/*
 * Stand-in for Facebook's Android SDK 3 Response: the answer to a Graph request, its raw body, the
 * JSON object it holds as a GraphObject, and the error when the HTTP status or the body says so.
 */
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Response {
    private final String rawResponse;
    private final GraphObject graphObject;
    private final FacebookRequestError error;

    Response(String rawResponse, GraphObject graphObject, FacebookRequestError error) {
        this.rawResponse = rawResponse;
        this.graphObject = graphObject;
        this.error = error;
    }

    static Response fromHttp(int statusCode, String body) {
        Object value = null;
        try {
            value = new JSONTokener(body).nextValue();
        } catch (JSONException e) {
            // not JSON: kept only as the raw response
        }
        JSONObject object = value instanceof JSONObject ? (JSONObject) value : null;
        if (statusCode < 200 || statusCode >= 300 || (object != null && object.has("error"))) {
            JSONObject graphError = object != null ? object.optJSONObject("error") : null;
            return new Response(body, null, new FacebookRequestError(statusCode,
                    graphError != null ? graphError.optString("type") : null,
                    graphError != null ? graphError.optString("message") : body));
        }
        return new Response(body, object != null ? new GraphObject.Json(object) : null, null);
    }

    public GraphObject getGraphObject() {
        return graphObject;
    }

    public <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
        return graphObject != null ? graphObjectClass.cast(graphObject) : null;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public String getRawResponse() {
        return rawResponse;
    }
}
