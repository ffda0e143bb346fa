/*
 * Stand-in for Facebook's Android SDK 3 GraphUser: a Graph user object with its id and name.
 */
package com.facebook.model;

public interface GraphUser extends GraphObject {
    String getId();

    String getName();
}
