package calmetra.craft.API.system;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * shared json settings files for calmetra mods, kept in config/<folder>/<file>.json under the game
 * directory
 */
public final class CalmetraJSONSystem {
    private static final Logger LOGGER = LoggerFactory.getLogger("calmetra-craft-api");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private CalmetraJSONSystem() {
    }

    /**
     * reads the file, fills whatever keys it lacks from the defaults and writes it back when that
     * happened; a missing or unreadable file starts from a copy of the defaults
     */
    public static ManagedJSON load(String folderId, String fileId, JsonObject defaults) {
        // The path is relative, so it resolves against the working directory. Folder Armor and
        // file calmetra_craft_armor give config/Armor/calmetra_craft_armor.json.
        ManagedJSON json = new ManagedJSON(Path.of("config", folderId, fileId + ".json"));
        if (Files.exists(json.path)) {
            try (Reader reader = Files.newBufferedReader(json.path)) {
                // A top level that is not an object also throws here. The root then stays empty,
                // so every default is filled and the file is overwritten.
                json.root = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Could not read {}, using the defaults", json.path, e);
            }
        }
        boolean filled = false;
        for (String key : defaults.keySet()) {
            // Only presence counts; a key holding the wrong type is kept as it is.
            if (!json.root.has(key)) {
                // Copied so that later edits to the root leave the defaults unchanged.
                json.root.add(key, defaults.get(key).deepCopy());
                filled = true;
            }
        }
        // A complete file is never rewritten, so its text stays exactly as written.
        if (filled) {
            json.save();
        }
        return json;
    }

    public static final class ManagedJSON {
        private final Path path;
        private JsonObject root = new JsonObject();

        private ManagedJSON(Path path) {
            this.path = path;
        }

        /** the live settings; changes reach the file on the next save */
        public JsonObject getRoot() {
            return root;
        }

        public Path getPath() {
            return path;
        }

        /** writes the settings pretty-printed; a failed write is logged and the values in memory stay */
        public void save() {
            try {
                Files.createDirectories(path.getParent());
                Files.writeString(path, GSON.toJson(root));
            } catch (IOException e) {
                LOGGER.error("Could not write {}", path, e);
            }
        }
    }
}
