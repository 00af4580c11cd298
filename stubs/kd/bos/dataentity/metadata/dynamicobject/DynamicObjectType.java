package kd.bos.dataentity.metadata.dynamicobject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.entity.EntryType;

/**
 * Stand-in for the host platform: the type of a record. A form's type is read from its metadata
 * file {@code <form>.properties}, one field a line ({@code name=kind}, entry fields as
 * {@code entry.name=kind}); the kind is text, decimal, boolean, date, entry or the entity name of
 * a base-data reference. Entities without such a file have no declared fields.
 */
public class DynamicObjectType {

    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    private final String name;
    private final Map<String, String> kinds = new HashMap<>();
    private final Map<String, EntryType> entries = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public static synchronized DynamicObjectType of(String entity) {
        return TYPES.computeIfAbsent(entity, DynamicObjectType::load);
    }

    private static DynamicObjectType load(String entity) {
        DynamicObjectType type = new DynamicObjectType(entity);
        Properties fields = new Properties();
        try (InputStream in = DynamicObjectType.class.getResourceAsStream("/" + entity + ".properties")) {
            if (in != null) {
                fields.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String field : fields.stringPropertyNames()) {
            int dot = field.indexOf('.');
            DynamicObjectType owner = dot < 0 ? type : type.getEntryType(field.substring(0, dot));
            owner.kinds.put(field.substring(dot + 1), fields.getProperty(field).trim());
        }
        return type;
    }

    public String getName() {
        return name;
    }

    public String getKind(String field) {
        return kinds.get(field);
    }

    public synchronized EntryType getEntryType(String key) {
        return entries.computeIfAbsent(key, k -> new EntryType(k, name + "_" + k));
    }

    public Set<String> getEntryKeys() {
        return entries.keySet();
    }

    public Object getDefaultValue(String field) {
        if ("id".equals(field)) {
            return 0L;
        }
        String kind = kinds.get(field);
        if ("text".equals(kind)) {
            return "";
        }
        if ("decimal".equals(kind)) {
            return BigDecimal.ZERO;
        }
        return "boolean".equals(kind) ? Boolean.FALSE : null;
    }
}
