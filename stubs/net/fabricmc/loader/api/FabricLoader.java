// Stand-in for Fabric Loader: finds the mods' fabric.mod.json files on the classpath, creates
// their entrypoints and names the game and config directories. The game directory is the
// working directory unless the system property fabric.gameDir names another.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final MappingResolver mappingResolver = new MappingResolver();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public MappingResolver getMappingResolver() {
        return mappingResolver;
    }

    public Path getGameDir() {
        return Path.of(System.getProperty("fabric.gameDir", "")).toAbsolutePath();
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    /** Creates the entrypoints of every mod listed under the given key, in classpath order. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        for (JsonObject mod : readJsonResources("fabric.mod.json")) {
            JsonObject all = mod.getAsJsonObject("entrypoints");
            if (all == null || !all.has(key)) {
                continue;
            }
            for (JsonElement entry : all.getAsJsonArray(key)) {
                String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                try {
                    // Only a no-argument constructor is used; Fabric's default adapter also
                    // accepts Class::field and Class::method values, which fail here.
                    entrypoints.add(type.cast(Class.forName(className).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException error) {
                    throw new IllegalStateException("Could not create entrypoint " + className, error);
                }
            }
        }
        return entrypoints;
    }

    /** Reads every classpath resource with the given name as a JSON object. */
    public static List<JsonObject> readJsonResources(String name) {
        try {
            List<JsonObject> objects = new ArrayList<>();
            for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources(name))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    objects.add(JsonParser.parseReader(reader).getAsJsonObject());
                }
            }
            return objects;
        } catch (java.io.IOException error) {
            throw new IllegalStateException("Could not read " + name, error);
        }
    }
}
