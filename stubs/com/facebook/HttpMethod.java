/*
 * Stand-in for Facebook's Android SDK 3 HttpMethod: how a Graph request is sent.
 */
package com.facebook;

public enum HttpMethod {
    GET,
    DELETE
}
