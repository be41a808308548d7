/*
 * Copies settings between an object's fields and a UTF-8 properties file keyed by field name,
 * using reflection. fields picks the public, non-static, non-transient, non-final fields of
 * primitive or String type. load parses each key it finds into the matching field; save writes
 * each non-null field's toString. On IO failure both log a warning rather than throw.
 */
package com.zalmeren.voxelmap.util;

import com.zalmeren.voxelmap.VoxelConstants;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Keeps a settings object's public, non-static, non-transient fields of plain types in a
 * properties file. Transient fields (the server's permissions) are never written.
 */
public final class SettingsFile {
    private SettingsFile() {
    }

    public static void load(Object settings, File file) {
        // A missing file leaves every field at its current value.
        if (!file.isFile()) {
            return;
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            VoxelConstants.getLogger().warn("Could not read settings " + file, e);
            return;
        }
        for (Field field : fields(settings)) {
            String value = properties.getProperty(field.getName());
            // A key absent from the file leaves its field as it is, so a newly added setting keeps
            // its default.
            if (value == null) {
                continue;
            }
            try {
                Class<?> type = field.getType();
                if (type == boolean.class) {
                    // parseBoolean never throws: any text but "true", in any case, gives false.
                    field.setBoolean(settings, Boolean.parseBoolean(value.trim()));
                } else if (type == int.class) {
                    field.setInt(settings, Integer.parseInt(value.trim()));
                } else if (type == float.class) {
                    field.setFloat(settings, Float.parseFloat(value.trim()));
                } else if (type == double.class) {
                    field.setDouble(settings, Double.parseDouble(value.trim()));
                } else {
                    // String fields get the text untrimmed.
                    field.set(settings, value);
                }
            } catch (NumberFormatException | IllegalAccessException e) {
                // A bad number skips only this field; the rest still load.
                VoxelConstants.getLogger().warn("Ignoring setting " + field.getName() + "=" + value);
            }
        }
    }

    public static void save(Object settings, File file) {
        Properties properties = new Properties();
        try {
            for (Field field : fields(settings)) {
                Object value = field.get(settings);
                // Only a String field can be null here. It is left out of the file, so a later
                // load keeps that field's default.
                if (value != null) {
                    properties.setProperty(field.getName(), value.toString());
                }
            }
            // Creates the config folder on the first save.
            Files.createDirectories(file.getParentFile().toPath());
            try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                properties.store(writer, null);
            }
        } catch (IOException | IllegalAccessException e) {
            VoxelConstants.getLogger().warn("Could not save settings " + file, e);
        }
    }

    private static java.util.List<Field> fields(Object settings) {
        java.util.List<Field> fields = new java.util.ArrayList<>();
        for (Field field : settings.getClass().getFields()) {
            int modifiers = field.getModifiers();
            Class<?> type = field.getType();
            // Final fields are left out because reflection can't set them. getFields already
            // limits the list to public fields, inherited ones included.
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !Modifier.isFinal(modifiers)
                    && (type.isPrimitive() || type == String.class)) {
                fields.add(field);
            }
        }
        return fields;
    }
}
