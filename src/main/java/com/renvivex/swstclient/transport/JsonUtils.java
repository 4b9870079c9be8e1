package com.renvivex.swstclient.transport;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.Iterator;

/**
 * Fills the account server's response beans from JSON: each key goes to the bean's setter of the
 * same name, and a JSON object under a key becomes the setter's bean type, filled the same way.
 */
public class JsonUtils {

    /**
     * @throws IllegalArgumentException when the text is not a JSON object or a bean cannot be made
     */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return fill(new JSONObject(json), type);
        } catch (JSONException | ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot read " + type.getSimpleName() + " from " + json, e);
        }
    }

    private static <T> T fill(JSONObject object, Class<T> type) throws JSONException, ReflectiveOperationException {
        T bean = type.getDeclaredConstructor().newInstance();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Method setter = findSetter(type, key);
            if (setter == null || object.isNull(key)) {
                continue;
            }
            setter.invoke(bean, convert(object, key, setter.getParameterTypes()[0]));
        }
        return bean;
    }

    private static Method findSetter(Class<?> type, String key) {
        String name = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == 1) {
                return method;
            }
        }
        return null;
    }

    private static Object convert(JSONObject object, String key, Class<?> target)
            throws JSONException, ReflectiveOperationException {
        if (target == int.class || target == Integer.class) {
            return object.getInt(key);
        } else if (target == long.class || target == Long.class) {
            return object.getLong(key);
        } else if (target == boolean.class || target == Boolean.class) {
            return object.getBoolean(key);
        } else if (target == double.class || target == Double.class) {
            return object.getDouble(key);
        } else if (target == String.class) {
            return object.getString(key);
        }
        return fill(object.getJSONObject(key), target);
    }
}
