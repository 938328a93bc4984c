// Stand-in for the web platform's plugin config manager: the config kept as JSON in the plugin's
// data folder. Java, so that `config` and `getConfig()` are one member.
package com.torvaren.platform.api.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.kotlin.KotlinModule;
import com.torvaren.platform.api.PanoPlugin;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class PluginConfigManager<T extends PluginConfig> {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new KotlinModule.Builder().build())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final Class<T> configClass;
    private final File file;
    private T config;

    public PluginConfigManager(PanoPlugin plugin, Class<T> configClass) {
        this.configClass = configClass;
        this.file = new File(plugin.getPluginDataFolder(), "config.json");
        try {
            config = file.exists() ? MAPPER.readValue(file, configClass) : MAPPER.readValue("{}", configClass);
            if (!file.exists()) write(stored());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    public T getConfig() {
        return config;
    }

    /** Merges the given keys into the stored config and reloads it. */
    public void saveConfig(JsonObject values) {
        JsonObject merged = stored().mergeIn(values);
        try {
            config = MAPPER.readValue(merged.encode(), configClass);
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a config: " + values, e);
        }
        write(merged);
    }

    private JsonObject stored() {
        return new JsonObject(MAPPER.convertValue(config, java.util.Map.class));
    }

    private void write(JsonObject json) {
        try {
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), json.encodePrettily());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }
}
