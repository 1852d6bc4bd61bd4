// Stand-in internal, NOT a Firebase API: loads the seed data of the in-process Firestore stand-in from
// the class-path resource /seed.json. Keys are paths: an even number of segments is a document (value =
// its fields), an odd number a collection (value = {docId: fields}). In strings "{{S}}" becomes the
// Storage stand-in's base URL; {"__timestamp__": "2030-06-15T12:00:00Z"} becomes a Timestamp; JSON
// integers become Long, decimals Double. The key "storage_files" lists paths under
// FirestoreBackend.storageRoot() where a small solid-colour PNG is written.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * load reads /seed.json and throws IllegalStateException when it is absent. It strips slashes from
 * each key and stores documents under paths checked by FirestoreBackend.checkPath. value converts
 * recursively: only numbers written as plain integers become Long (7 gives 7L, while 7.0 and 1e3
 * give Double), and an object becomes a Timestamp only when __timestamp__ is its sole key.
 * writeImages creates parent folders, then steps the hue by 0.618034 modulo 1 per index, so the
 * second image has hue 0.618034.
 */
final class SeedLoader {
    private SeedLoader() {
    }

    static void load(Map<String, Map<String, Object>> docs) {
        JsonObject seed;
        try (InputStream in = FirestoreBackend.class.getResourceAsStream("/seed.json")) {
            if (in == null) {
                throw new IllegalStateException("seed.json is not on the class path");
            }
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String base = FirestoreBackend.storageUrl("").replaceAll("/$", "");
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            if (e.getKey().equals("storage_files")) {
                writeImages(e.getValue().getAsJsonArray());
                continue;
            }
            String path = e.getKey().replaceAll("^/+|/+$", "");
            if (path.split("/").length % 2 == 0) {
                docs.put(FirestoreBackend.checkPath(path, false), fields(e.getValue(), base));
            } else {
                String collection = FirestoreBackend.checkPath(path, true);
                for (Map.Entry<String, JsonElement> doc : e.getValue().getAsJsonObject().entrySet()) {
                    docs.put(FirestoreBackend.checkPath(collection + "/" + doc.getKey(), false), fields(doc.getValue(), base));
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> fields(JsonElement json, String base) {
        Object value = value(json, base);
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("seed.json: document fields must be an object: " + json);
        }
        return (Map<String, Object>) value;
    }

    private static Object value(JsonElement json, String base) {
        if (json.isJsonNull()) {
            return null;
        }
        if (json.isJsonPrimitive()) {
            JsonPrimitive p = json.getAsJsonPrimitive();
            if (p.isBoolean()) {
                return p.getAsBoolean();
            }
            if (p.isNumber()) {
                String s = p.getAsString();
                return s.matches("-?\\d+") ? (Object) Long.valueOf(s) : (Object) Double.valueOf(s);
            }
            return p.getAsString().replace("{{S}}", base);
        }
        if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : json.getAsJsonArray()) {
                list.add(value(item, base));
            }
            return list;
        }
        JsonObject object = json.getAsJsonObject();
        if (object.size() == 1 && object.has("__timestamp__")) {
            Instant instant = Instant.parse(object.get("__timestamp__").getAsString());
            return new Timestamp(instant.getEpochSecond(), instant.getNano());
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : object.entrySet()) {
            map.put(e.getKey(), value(e.getValue(), base));
        }
        return map;
    }

    /** A 64x64 PNG of one colour per listed path, a different hue for each. */
    private static void writeImages(JsonArray paths) {
        File root = FirestoreBackend.storageRoot();
        for (int i = 0; i < paths.size(); i++) {
            File file = new File(root, paths.get(i).getAsString());
            file.getParentFile().mkdirs();
            int rgb = Color.HSBtoRGB((i * 0.618034f) % 1f, 0.45f, 0.85f);
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    image.setRGB(x, y, rgb);
                }
            }
            try {
                ImageIO.write(image, "png", file);
            } catch (IOException e) {
                throw new UncheckedIOException("cannot write " + file, e);
            }
        }
    }
}
