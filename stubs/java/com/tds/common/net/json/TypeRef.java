/*
 * Stand-in for the common layer's com.tds.common.net.json.TypeRef: an anonymous subclass keeps
 * the full generic type of a response, as Gson's TypeToken does.
 */
package com.tds.common.net.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class TypeRef<T> {
    public Type getType() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
