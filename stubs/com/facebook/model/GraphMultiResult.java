/*
 * Stand-in for Facebook's Android SDK 3 GraphMultiResult: a Graph answer listing objects in "data".
 */
package com.facebook.model;

public interface GraphMultiResult extends GraphObject {
    GraphObjectList<GraphObject> getData();
}
