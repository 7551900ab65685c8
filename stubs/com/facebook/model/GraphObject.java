/*
 * Stand-in for the old Facebook SDK's GraphObject: a typed view over a Graph API JSON object.
 * Getters read the JSON key named like the getter (getBirthday -> "birthday").
 */
package com.facebook.model;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.json.JSONObject;

/**
 * A proxy serves each getter from the JSON key made from its name, camel case to underscores
 * (getFirstName reads "first_name"), giving the value as a string, or null when absent.
 */
public interface GraphObject {
    Object getProperty(String name);

    JSONObject getInnerJSONObject();

    final class Factory {
        private Factory() {
        }

        public static <T extends GraphObject> T create(final JSONObject json, Class<T> type) {
            InvocationHandler handler = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    String name = method.getName();
                    if (name.equals("getProperty")) {
                        return json.opt((String) args[0]);
                    } else if (name.equals("getInnerJSONObject")) {
                        return json;
                    } else if (name.equals("toString")) {
                        return json.toString();
                    } else if (name.equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    } else if (name.equals("equals")) {
                        return proxy == args[0];
                    } else if (name.startsWith("get")) {
                        StringBuilder key = new StringBuilder();
                        for (char c : name.substring(3).toCharArray()) {
                            if (Character.isUpperCase(c) && key.length() > 0) {
                                key.append('_');
                            }
                            key.append(Character.toLowerCase(c));
                        }
                        return json.has(key.toString()) ? json.optString(key.toString()) : null;
                    }
                    return null;
                }
            };
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
        }
    }
}
