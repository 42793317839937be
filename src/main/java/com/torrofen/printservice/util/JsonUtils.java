package com.torrofen.printservice.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON into plain classes with public fields named like the JSON keys. A field ending in
 * "_" takes the key without it (for Java keywords such as "default"); a Hashtable field named
 * "$other" collects the keys that no field takes. Numbers and booleans are read into String
 * fields as their text; lists go into ArrayList fields, objects into fields of a class type.
 */
public class JsonUtils {

	/**
	 * Reads the stream to its end and decodes it as UTF-8. The top level must be a JSON object,
	 * and the stream is not closed here.
	 */
	public static Object fromJson(InputStream in, Class<?> type) throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		for (int n; (n = in.read(chunk)) != -1; ) {
			buffer.write(chunk, 0, n);
		}
		return fromJson(new JSONObject(buffer.toString("UTF-8")), type);
	}

	public static Object fromJson(JSONObject json, Class<?> type) throws Exception {
		// The type needs a no-argument constructor that reflection can call.
		Object result = type.getDeclaredConstructor().newInstance();
		Hashtable<String, String> other = new Hashtable<String, String>();
		Field otherField = null;
		List<String> taken = new ArrayList<String>();
		// getFields returns only public fields, inherited ones included.
		for (Field field : type.getFields()) {
			if (Modifier.isStatic(field.getModifiers())) continue;
			if (field.getName().equals("$other")) {
				otherField = field;
				continue;
			}
			String key = field.getName().endsWith("_") ? field.getName().substring(0, field.getName().length() - 1) : field.getName();
			// A missing or null key leaves the field at its default and is not added to taken. A
			// JSON null then reaches $other as the text "null".
			if (!json.has(key) || json.isNull(key)) continue;
			taken.add(key);
			field.set(result, convert(json.get(key), field.getType(), field.getGenericType()));
		}
		if (otherField != null) {
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				// taken holds JSON keys, not field names, so a field named "default_" claims
				// "default".
				if (!taken.contains(key)) {
					other.put(key, String.valueOf(json.get(key)));
				}
			}
			otherField.set(result, other);
		}
		return result;
	}

	private static Object convert(Object value, Class<?> type, Type genericType) throws Exception {
		if (type == String.class) {
			return String.valueOf(value);
		}
		if (List.class.isAssignableFrom(type) && value instanceof JSONArray) {
			Class<?> itemType = String.class;
			if (genericType instanceof ParameterizedType) {
				// The element type must be a plain class. A raw List reads its items as Strings.
				itemType = (Class<?>) ((ParameterizedType) genericType).getActualTypeArguments()[0];
			}
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(convert(array.get(i), itemType, itemType));
			}
			return list;
		}
		// Map values are kept as their text, whatever their JSON type.
		if (Map.class.isAssignableFrom(type) && value instanceof JSONObject) {
			Hashtable<String, String> map = new Hashtable<String, String>();
			JSONObject object = (JSONObject) value;
			for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
				String key = keys.next();
				map.put(key, String.valueOf(object.get(key)));
			}
			return map;
		}
		// An object going into a field of any other type is read as that field's class.
		if (value instanceof JSONObject) {
			return fromJson((JSONObject) value, type);
		}
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(String.valueOf(value));
		}
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(String.valueOf(value));
		}
		// Anything else is stored as org.json returned it. field.set throws when that doesn't fit
		// the field's type.
		return value;
	}

}
