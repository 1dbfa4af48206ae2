/*
 * Fills containers the caller already made from a fastjson answer, using reflection.
 * handleResponse pairs each slot with the container at the same index. fill walks a model's fields
 * and fillList walks a list's items, and both hand every value to convert. convert coerces scalars
 * and calls back into fill or fillList for nested objects and arrays. Containers are changed in
 * place, and the only result is success or failure.
 */
package com.ixrovik.virtuoso.network;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.devicelist.ResponseHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an answer into the caller's containers, one slot a container: a model is filled from the
 * object under the slot's key ("" for the whole answer), a list from the array under it. A model
 * field answers to its name less the type prefix: sTempKey to "tempKey", nId to "id", bConnected
 * to "connected"; other names stand as they are.
 */
public class JsonModelParser implements ResponseHandler {

	/** Where one container's data stands in the answer, and for a list what its items are. */
	public static class Slot {
		final String key;
		/**
		 * Null keeps list items as the raw fastjson values, because convert returns a value
		 * unchanged when the target type is Object.
		 */
		final Class<?> itemClass;

		public Slot(String key) {
			this(key, null);
		}

		public Slot(String key, Class<?> itemClass) {
			this.key = key;
			this.itemClass = itemClass;
		}
	}

	private final Slot[] slots;

	public JsonModelParser(Slot... slots) {
		this.slots = slots;
	}

	@Override
	public boolean handleResponse(JSONObject jso, Object[] obj) {
		try {
			for (int i = 0; i < slots.length && i < obj.length; i++) {
				Slot slot = slots[i];
				Object value = slot.key.isEmpty() ? jso : jso.get(slot.key);
				if (obj[i] instanceof List) {
					// A missing or non-array value still clears the list, so it ends up empty.
					fillList((List<Object>) obj[i], value instanceof JSONArray ? (JSONArray) value : new JSONArray(), slot.itemClass);
				} else if (obj[i] != null && value instanceof JSONObject) {
					fill(obj[i], (JSONObject) value);
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** The answer's name for a model field. */
	public static String jsonKey(String field) {
		// sName gives "name" and strTitle gives "title". iLocationCount and stimezoneId stay as
		// they are, because i is not a listed prefix and the t after s is lowercase.
		if (field.matches("(s|n|b|d|l|f|str)[A-Z].*")) {
			String rest = field.substring(field.startsWith("str") ? 3 : 1);
			return Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
		}
		return field;
	}

	public static void fill(Object model, JSONObject json) throws Exception {
		for (Class<?> c = model.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || f.isSynthetic()) continue;
				String key = jsonKey(f.getName());
				// A missing key keeps the field's current value, such as an initialized list. A
				// key whose value is null sets primitives to zero and references to null.
				if (!json.containsKey(key)) continue;
				f.setAccessible(true);
				f.set(model, convert(json.get(key), f.getType(), f.getGenericType()));
			}
		}
	}

	static void fillList(List<Object> list, JSONArray array, Class<?> itemClass) throws Exception {
		list.clear();
		for (Object item : array) {
			list.add(convert(item, itemClass == null ? Object.class : itemClass, itemClass));
		}
	}

	static Object convert(Object value, Class<?> type, Type generic) throws Exception {
		// Field.set throws on null for a primitive field, hence the zero.
		if (value == null) return type.isPrimitive() ? primitiveZero(type) : null;
		if (type == String.class) return value.toString();
		// Numbers are cut toward zero: 3.7 gives 3.
		if (type == int.class || type == Integer.class) return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
		if (type == long.class || type == Long.class) return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
		if (type == double.class || type == Double.class) return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
		if (type == float.class || type == Float.class) return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(value.toString());
		// Only the text true, in any case, gives true; the number 1 gives false.
		if (type == boolean.class || type == Boolean.class) return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString());
		// The item type comes from the field's type argument; a wildcard or a nested generic falls
		// back to Object. The ArrayList built here fits both List and ArrayList fields.
		if (List.class.isAssignableFrom(type) && value instanceof JSONArray) {
			Class<?> item = Object.class;
			if (generic instanceof ParameterizedType) {
				Type arg = ((ParameterizedType) generic).getActualTypeArguments()[0];
				if (arg instanceof Class) item = (Class<?>) arg;
			}
			List<Object> list = new ArrayList<Object>();
			fillList(list, (JSONArray) value, item);
			return list;
		}
		if (type.isInstance(value)) return value;
		if (value instanceof JSONObject) {
			// A nested model needs a no-argument constructor, which may be private; without one
			// the whole response returns false.
			Constructor<?> make = type.getDeclaredConstructor();
			make.setAccessible(true);
			Object model = make.newInstance();
			fill(model, (JSONObject) value);
			return model;
		}
		return null;
	}

	private static Object primitiveZero(Class<?> type) {
		if (type == boolean.class) return false;
		if (type == long.class) return 0L;
		if (type == double.class) return 0d;
		if (type == float.class) return 0f;
		return 0;
	}
}
