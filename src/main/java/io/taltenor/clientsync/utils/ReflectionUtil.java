/*
 * Reads a field by reflection; the Optional is empty when the field is missing, has an
 * incompatible declared type, or holds null.
 */
package io.taltenor.clientsync.utils;

import java.util.Optional;

import org.springframework.util.ReflectionUtils;

public class ReflectionUtil {

    public static Optional<String> getFieldValue(Object object, String property) {
        return getFieldValue(object, property, String.class);
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> getFieldValue(Object object, String property, Class<T> type) {
        // The check uses the declared field type, so a field declared as Object is skipped even
        // when it holds a String.
        return Optional.ofNullable(ReflectionUtils.findField(object.getClass(), property))
                .filter(field -> type.isAssignableFrom(field.getType()))
                .map(field -> {
                    ReflectionUtils.makeAccessible(field);
                    return field;
                })
        		.flatMap(field -> Optional.ofNullable((T) ReflectionUtils.getField(field, object)));
    }

}
