package com.sollario.reader_sdk.component.parser;

import android.graphics.Color;

import com.sollario.reader_sdk.component.object.content.BaseContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base of the parsers: turns a JSON input (a String, JSONObject or JSONArray) into a model object.
 */
public abstract class BasicParser {

    /**
     * The parsed object, or null when the input holds nothing this parser reads.
     */
    public abstract Object parse(Object input) throws Exception;

    /** The input as a JSONObject (a String is parsed); null for null input. */
    protected static JSONObject toJsonObject(Object input) throws JSONException {
        if (input == null || input instanceof JSONObject) {
            return (JSONObject) input;
        }
        return new JSONObject(input.toString());
    }

    /** The input as a JSONArray (a String is parsed); null for null input. */
    protected static JSONArray toJsonArray(Object input) throws JSONException {
        if (input == null || input instanceof JSONArray) {
            return (JSONArray) input;
        }
        return new JSONArray(input.toString());
    }

    /**
     * Reads the keys common to all content: id, displayName, url, contentType, pageType and
     * isEncrypted; absent keys leave the content as it is.
     */
    protected static void readContent(BaseContent content, JSONObject json) {
        if (json.has("id")) content.setId(json.optString("id"));
        if (json.has("displayName")) content.setDisplayName(json.optString("displayName"));
        if (json.has("url")) content.setUrl(json.optString("url"));
        if (json.has("contentType")) content.setContentType(json.optString("contentType"));
        if (json.has("pageType")) content.setPageType(json.optString("pageType"));
        if (json.has("isEncrypted")) content.setIsEncrypted(json.optBoolean("isEncrypted"));
    }

    /**
     * Sets every public field of the target whose name is a key of the JSON object: strings,
     * numbers, booleans, enums (by name, any case), colours ("#RRGGBB" or "#AARRGGBB" into an int),
     * lists, maps and nested objects (filled into the object already there, if any). Other keys are
     * skipped, and fields the JSON leaves out keep their defaults.
     */
    protected static <T> T fill(T target, JSONObject json) throws Exception {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Field field;
            try {
                field = target.getClass().getField(key);
            } catch (NoSuchFieldException e) {
                continue;
            }
            if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.set(target, value(field.get(target), field.getGenericType(), json.get(key)));
            }
        }
        return target;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object value(Object current, Type type, Object json) throws Exception {
        Class<?> cls = type instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (json == JSONObject.NULL) {
            return cls.isPrimitive() ? current : null;
        }
        String text = json.toString();
        if (cls == String.class) {
            return text;
        } else if (cls == int.class || cls == Integer.class) {
            if (json instanceof Number) {
                return ((Number) json).intValue();
            }
            return text.startsWith("#") ? Color.parseColor(text) : Integer.parseInt(text);
        } else if (cls == long.class || cls == Long.class) {
            return json instanceof Number ? ((Number) json).longValue() : Long.parseLong(text);
        } else if (cls == float.class || cls == Float.class) {
            return json instanceof Number ? ((Number) json).floatValue() : Float.parseFloat(text);
        } else if (cls == double.class || cls == Double.class) {
            return json instanceof Number ? ((Number) json).doubleValue() : Double.parseDouble(text);
        } else if (cls == boolean.class || cls == Boolean.class) {
            return json instanceof Boolean ? json : Boolean.parseBoolean(text);
        } else if (cls.isEnum()) {
            return Enum.valueOf((Class<Enum>) cls, text.toUpperCase(Locale.US));
        } else if (List.class.isAssignableFrom(cls) && json instanceof JSONArray) {
            Type itemType = ((ParameterizedType) type).getActualTypeArguments()[0];
            JSONArray array = (JSONArray) json;
            List list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(value(null, itemType, array.get(i)));
            }
            return list;
        } else if (Map.class.isAssignableFrom(cls) && json instanceof JSONObject) {
            Type[] kv = ((ParameterizedType) type).getActualTypeArguments();
            JSONObject object = (JSONObject) json;
            Map map = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(value(null, kv[0], key), value(null, kv[1], object.get(key)));
            }
            return map;
        } else if (cls == Object.class) {
            return json;
        } else if (json instanceof JSONObject) {
            return fill(current != null ? current : cls.getDeclaredConstructor().newInstance(), (JSONObject) json);
        }
        throw new JSONException("Cannot read " + text + " as " + cls.getSimpleName());
    }
}
