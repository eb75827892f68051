package io.taltenor.clientsync.utils;

import java.util.Optional;

import org.springframework.util.ReflectionUtils;

public class ReflectionUtil {

    public static Optional<String> getFieldValue(Object device, String property) {
        return getFieldValue(device, property, String.class);
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> getFieldValue(Object device, String property, Class<T> type) {
        // An empty Optional covers three cases: no field of that name in the class or its
        // superclasses, a field type not assignable to the requested type, or a null value.
        return Optional.ofNullable(ReflectionUtils.findField(device.getClass(), property))
                .filter(field -> type.isAssignableFrom(field.getType()))
                .map(field -> {
                    ReflectionUtils.makeAccessible(field);
                    return field;
                })
        		.flatMap(field -> Optional.ofNullable((T) ReflectionUtils.getField(field, device)));
    }

}
