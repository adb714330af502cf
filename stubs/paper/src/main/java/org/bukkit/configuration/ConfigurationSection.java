/* Stand-in for the Paper server's API, written for this project from the plug-in's calls. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Keys in insertion (file) order; paths split on the root's separator; nested maps are sections. */
public class ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();
    private final ConfigurationSection root;

    protected ConfigurationSection(ConfigurationSection root) {
        this.root = root == null ? this : root;
    }

    protected char separator() {
        return root.separator();
    }

    /**
     * The deep flag is ignored, so only this section's own keys come back. Bukkit, with deep set,
     * also lists every nested path.
     */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    public Map<String, Object> getValues(boolean deep) {
        return new LinkedHashMap<>(values);
    }

    /**
     * No defaults are consulted, so a missing path gives null. Bukkit falls back to the section's
     * defaults.
     */
    public Object get(String path) {
        int cut = path.indexOf(separator());
        if (cut < 0) return values.get(path);
        return values.get(path.substring(0, cut)) instanceof ConfigurationSection child ? child.get(path.substring(cut + 1)) : null;
    }

    /** Creates the sections the path needs; a map value becomes a section, null removes the key. */
    public void set(String path, Object value) {
        int cut = path.indexOf(separator());
        if (cut >= 0) {
            String head = path.substring(0, cut);
            if (!(values.get(head) instanceof ConfigurationSection)) values.put(head, new ConfigurationSection(root));
            ((ConfigurationSection) values.get(head)).set(path.substring(cut + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection section = new ConfigurationSection(root);
            map.forEach((k, v) -> section.set(String.valueOf(k), v));
            values.put(path, section);
        } else {
            values.put(path, value);
        }
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> items) {
            for (Object item : items) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) list.add(String.valueOf(item));
            }
        }
        return list;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    /** This section as plain nested maps, for writing. */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((k, v) -> map.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return map;
    }
}
