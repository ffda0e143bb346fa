/*
 * Stand-in for Facebook's Android SDK 3 GraphObjectList: a list of graph objects that can be viewed
 * as a list of a narrower graph object type.
 */
package com.facebook.model;

import java.util.ArrayList;
import java.util.List;

public interface GraphObjectList<T> extends List<T> {
    <U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass);

    final class Json<T> extends ArrayList<T> implements GraphObjectList<T> {
        public <U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass) {
            GraphObjectList<U> list = new Json<U>();
            for (T item : this) {
                list.add(graphObjectClass.cast(item));
            }
            return list;
        }
    }
}
