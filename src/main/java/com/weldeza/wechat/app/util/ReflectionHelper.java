package com.weldeza.wechat.app.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 通过反射设置对象的字段
 */
public class ReflectionHelper {
	/**
	 * Attempt to find a {@link Field field} on the supplied {@link Class} with the supplied {@code name}. Searches all
	 * superclasses up to {@link Object}.
	 * @param clazz
	 *            the class to introspect
	 * @param name
	 *            the name of the field
	 * @return the corresponding Field object, or {@code null}
	 */
	protected static Field findField(Class<?> clazz, String name) {
		while (clazz != Object.class) {
			try {
				return clazz.getDeclaredField(name);
			} catch (NoSuchFieldException ex) {
				clazz = clazz.getSuperclass();
			}
		}
		return null;
	}

	/**
	 * Attempt to find a {@link Field field} on the supplied {@link Object} with the supplied {@code name}. Searches all
	 * superclasses up to {@link Object}.
	 * @param target
	 *            the object to introspect
	 * @param name
	 *            the field's name
	 * @return the corresponding Field object, or {@code null}
	 */
	protected static Field findField(Object target, String name) {
		return findField(target.getClass(), name);
	}

	/**
	 * Set a named field's value.
	 * @param target
	 * @param name
	 * @param value
	 * @throws IllegalArgumentException if the field cannot be found
	 */
	public static void setFieldValue(Object target, String name, Object value) {
		Field field = findField(target, name);
		if (field == null) throw new IllegalArgumentException("Could not find field [" + name + "] on target [" + target + "]");
		makeAccessible(field);
		try {
			field.set(target, value);
		} catch (IllegalAccessException e) {
		}
	}

	/**
	 * Make the given field accessible, explicitly setting it accessible if necessary.
	 * @param field
	 *            the field to make accessible
	 * @see java.lang.reflect.Field#setAccessible
	 */
	protected static void makeAccessible(Field field) {
		if (!Modifier.isPublic(field.getModifiers()) || !Modifier.isPublic(field.getDeclaringClass().getModifiers())) {
			field.setAccessible(true);
		}
	}

}
