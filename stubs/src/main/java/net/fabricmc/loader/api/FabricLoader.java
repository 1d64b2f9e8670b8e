// Stand-in for Fabric Loader and the game: main takes the game's --gameDir, reads every
// fabric.mod.json on the classpath and calls each preLaunch entrypoint, and no more.
package net.fabricmc.loader.api;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

public final class FabricLoader {

    private static FabricLoader instance;

    private final Path gameDir;

    private FabricLoader(Path gameDir) {
        this.gameDir = gameDir;
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public static void main(String[] args) throws Exception {
        // Without --gameDir the game runs in the working folder.
        int i = Arrays.asList(args).indexOf("--gameDir");
        instance = new FabricLoader(Path.of(i >= 0 ? args[i + 1] : ""));
        ClassLoader loader = FabricLoader.class.getClassLoader();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            JsonObject entrypoints;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
            }
            if (entrypoints == null || !entrypoints.has("preLaunch")) {
                continue;
            }
            // Entries here must be plain class-name strings, because getAsString throws on an
            // object. Real Fabric Loader also accepts objects with an adapter and a value.
            for (JsonElement name : entrypoints.getAsJsonArray("preLaunch")) {
                Class<?> type = Class.forName(name.getAsString(), true, loader);
                ((PreLaunchEntrypoint) type.getDeclaredConstructor().newInstance()).onPreLaunch();
            }
        }
    }
}
