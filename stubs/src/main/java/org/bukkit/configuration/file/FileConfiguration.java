// Stand-in for the server API: a plug-in's settings read from YAML, falling back on the defaults
// that the plug-in's jar carries for a missing value or one of the wrong type.
package org.bukkit.configuration.file;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private FileConfiguration defaults;

    public static FileConfiguration load(Reader in) {
        FileConfiguration c = new FileConfiguration();
        Map<String, Object> m = new Yaml().load(in);
        if (m != null) c.values.putAll(m);
        return c;
    }

    public void setDefaults(FileConfiguration d) { defaults = d; }

    public Object get(String path) {
        Object v = values.get(path);
        return v == null && defaults != null ? defaults.get(path) : v;
    }

    // A value of the wrong type counts as missing: the jar's default is read instead.
    public double getDouble(String path) {
        if (values.get(path) instanceof Number n) return n.doubleValue();
        return defaults != null ? defaults.getDouble(path) : 0;
    }

    public int getInt(String path) {
        if (values.get(path) instanceof Number n) return n.intValue();
        return defaults != null ? defaults.getInt(path) : 0;
    }

    public boolean getBoolean(String path) {
        if (values.get(path) instanceof Boolean b) return b;
        return defaults != null && defaults.getBoolean(path);
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l) out.add(String.valueOf(o));
        return out;
    }
}
