// Stand-in for the Bukkit API: a YAML file read by dotted paths ("a.b"), falling back to its
// defaults.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<String, Object> values;
    private Map<String, Object> defaults = new LinkedHashMap<>();
    private boolean copyDefaults;

    private FileConfiguration(Map<String, Object> values)
    {
        this.values = values == null ? new LinkedHashMap<>() : values;
    }

    public static FileConfiguration loadConfiguration(File file)
    {
        if (!file.exists())
        {
            return new FileConfiguration(null);
        }
        try (Reader reader = Files.newBufferedReader(file.toPath()))
        {
            return new FileConfiguration(new Yaml().load(reader));
        }
        catch (IOException e)
        {
            // A read failure throws here, unlike Bukkit's YamlConfiguration.loadConfiguration,
            // which logs it and returns an empty configuration.
            throw new IllegalArgumentException("Cannot read " + file, e);
        }
    }

    public void setDefaults(InputStream in)
    {
        defaults = new FileConfiguration(new Yaml().load(in)).values;
    }

    public FileConfiguration options()
    {
        return this;
    }

    public void copyDefaults(boolean value)
    {
        copyDefaults = value;
    }

    public String getString(String path)
    {
        Object value = get(values, path);
        value = value == null ? get(defaults, path) : value;
        return value == null ? null : value.toString();
    }

    // With copyDefaults, every default key the file lacks is written too; its own values stay
    public void save(File file) throws IOException
    {
        if (copyDefaults)
        {
            copy(defaults, values);
        }
        file.getParentFile().mkdirs();
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setWidth(Integer.MAX_VALUE);
        try (Writer writer = Files.newBufferedWriter(file.toPath()))
        {
            new Yaml(options).dump(values, writer);
        }
    }

    private static Object get(Map<?, ?> map, String path)
    {
        Object value = map;
        for (String key : path.split("\\."))
        {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static void copy(Map<String, Object> from, Map<String, Object> to)
    {
        for (Map.Entry<String, Object> entry : from.entrySet())
        {
            Object own = to.get(entry.getKey());
            if (own instanceof Map && entry.getValue() instanceof Map)
            {
                copy((Map<String, Object>) entry.getValue(), (Map<String, Object>) own);
            }
            else
            {
                to.putIfAbsent(entry.getKey(), entry.getValue());
            }
        }
    }
}
