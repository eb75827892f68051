// Stand-in for the platform's shared JDBC helpers (io.taltenor.common.util), which no registry
// serves: only the members that ClientSyncRepository calls. Ids are stored as BINARY(16) and bound
// as hex text through UNHEX.
package io.taltenor.common.util.jdbc;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

public final class RepositoryUtil {

    private RepositoryUtil() {
    }

    /** Column name to Java type of each row class, keyed by the class's simple name. */
    public static Map<String, Map<String, Class<?>>> createColumnMaps(List<Class<?>> classes) {
        Map<String, Map<String, Class<?>>> result = new HashMap<>();
        for (Class<?> theClass : classes) {
            Map<String, Class<?>> columns = new LinkedHashMap<>();
            for (Field field : theClass.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    columns.put(field.getName(), field.getType());
                }
            }
            result.put(theClass.getSimpleName(), columns);
        }
        return result;
    }

    /**
     * "WHERE a = :a AND b = UNHEX(:b) " over the parameters that are columns of the class; other
     * keys are left to the caller's own SQL. Empty when no parameter is a column.
     */
    public static String sqlWhereClause(Class<?> theClass, Map<String, Map<String, Class<?>>> columnMaps,
                                        Map<String, Object> namedParameters, String tableAlias) {
        List<String> conditions = new ArrayList<>();
        Map<String, Class<?>> columns = columnMaps.get(theClass.getSimpleName());
        namedParameters.keySet().stream().filter(columns::containsKey).sorted().forEach(column -> {
            String qualified = tableAlias == null ? column : tableAlias + "." + column;
            conditions.add(qualified + " = " + placeholder(column, columns.get(column)));
        });
        return conditions.isEmpty() ? "" : "WHERE " + String.join(" AND ", conditions) + " ";
    }

    /** INSERT of the parameters that are columns of the class, into schema.SimpleName. */
    public static String sqlInsertStatement(String schema, Class<?> theClass,
                                            Map<String, Map<String, Class<?>>> columnMaps,
                                            Map<String, Object> namedParameters) {
        Map<String, Class<?>> columns = columnMaps.get(theClass.getSimpleName());
        List<String> names = new ArrayList<>();
        List<String> values = new ArrayList<>();
        columns.forEach((column, type) -> {
            if (namedParameters.containsKey(column)) {
                names.add(column);
                values.add(placeholder(column, type));
            }
        });
        return "INSERT INTO " + schema + "." + theClass.getSimpleName()
                + " (" + String.join(", ", names) + ") VALUES (" + String.join(", ", values) + ")";
    }

    private static String placeholder(String column, Class<?> type) {
        return UUID.class.equals(type) ? "UNHEX(:" + column + ")" : ":" + column;
    }

    /** The single row of a result, empty for none; more than one row is an error. */
    public static <T> Optional<T> oneOrEmpty(List<T> rows) {
        if (rows.size() > 1) {
            throw new IllegalStateException("Expected at most one row, found " + rows.size());
        }
        return rows.stream().findFirst();
    }

    /** Reads back the row that an insert or update touched; no row touched is an error. */
    public static <T> T getAfterUpdate(int updatedRows, Function<UUID, Optional<T>> lookup, Supplier<UUID> id) {
        if (updatedRows < 1) {
            throw new IllegalStateException("No row was written for id " + id.get());
        }
        return lookup.apply(id.get())
                .orElseThrow(() -> new IllegalStateException("Row " + id.get() + " not found after writing it"));
    }

    public static UUID generateUuid() {
        return UUID.randomUUID();
    }

    public static String toHexString(UUID uuid) {
        return uuid == null ? null : uuid.toString().replace("-", "");
    }

    public static UUID UUIDfromBinary(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new UUID(buffer.getLong(), buffer.getLong());
    }
}
