/*
 * Stand-in for Facebook's Android SDK 3 GraphObject: a Graph API JSON object whose property values
 * stay as the JSON gives them (JSONObject, JSONArray, String, Boolean, numbers; JSON null is null).
 * Json is the one implementation, so any graph object can be viewed as a GraphUser or
 * GraphMultiResult.
 */
package com.facebook.model;

import org.json.JSONArray;
import org.json.JSONObject;

public interface GraphObject {
    Object getProperty(String propertyName);

    final class Json implements GraphUser, GraphMultiResult {
        private final JSONObject object;

        public Json(JSONObject object) {
            this.object = object;
        }

        public Object getProperty(String propertyName) {
            Object value = object.opt(propertyName);
            return value == JSONObject.NULL ? null : value;
        }

        public String getId() {
            return (String) getProperty("id");
        }

        public String getName() {
            return (String) getProperty("name");
        }

        /** The "data" array's objects; null when there is no such array. */
        public GraphObjectList<GraphObject> getData() {
            JSONArray data = object.optJSONArray("data");
            if (data == null) {
                return null;
            }
            GraphObjectList<GraphObject> list = new GraphObjectList.Json<GraphObject>();
            for (int i = 0; i < data.length(); i++) {
                list.add(new Json(data.optJSONObject(i)));
            }
            return list;
        }

        @Override
        public String toString() {
            return "GraphObject" + object;
        }
    }
}
