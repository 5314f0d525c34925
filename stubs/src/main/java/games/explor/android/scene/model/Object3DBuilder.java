// Stand-in for the 3D scene library's object builder: reads a model file's vertices (OBJ, STL, and the
// positions of DAE) on a worker thread.
package games.explor.android.scene.model;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds scene objects from model files and single points.
 */
public final class Object3DBuilder {
    private static final String TAG = "Object3DBuilder";
    private static final Pattern DAE_POSITIONS = Pattern.compile(
            "<float_array[^>]*id=\"[^\"]*position[^\"]*\"[^>]*>([^<]*)</float_array>", Pattern.CASE_INSENSITIVE);

    /**
     * Reports a load, on the main thread.
     */
    public interface Callback {
        void onLoadError(Exception ex);

        void onLoadComplete(List<Object3DData> data);

        /** The number of objects built so far. */
        void onBuildProgress(int progress);

        void onBuildComplete(List<Object3DData> data);
    }

    private Object3DBuilder() {
    }

    public static Object3DData buildPoint(float[] point) {
        return new Object3DData("point", new float[]{point[0], point[1], point[2]}, new int[0], null);
    }

    /**
     * Reads the model file on a worker thread, then calls onLoadComplete, onBuildProgress per object
     * and onBuildComplete, or onLoadError, on the main thread. The objects get the given id.
     */
    public static void loadV6AsyncParallel(final URI modelUri, final String id, final Callback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                final List<Object3DData> data = Collections.singletonList(load(new File(modelUri), id));
                main.post(() -> {
                    callback.onLoadComplete(data);
                    for (int i = 0; i < data.size(); i++) {
                        callback.onBuildProgress(i + 1);
                    }
                    callback.onBuildComplete(data);
                });
            } catch (final Exception e) {
                main.post(() -> callback.onLoadError(e));
            }
        }, TAG).start();
    }

    private static Object3DData load(File file, String id) throws IOException {
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".obj")) return loadObj(file, id);
        if (name.endsWith(".stl")) return loadStl(file, id);
        if (name.endsWith(".dae")) return loadDae(file, id);
        throw new IOException("Unsupported model format: " + file.getName());
    }

    /** "v" lines, "f" polygons as triangle fans, and the "map_Kd" texture of the first "mtllib". */
    private static Object3DData loadObj(File file, String id) throws IOException {
        List<Float> vertices = new ArrayList<>();
        List<Integer> triangles = new ArrayList<>();
        File texture = null;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+");
            if ("v".equals(parts[0])) {
                for (int i = 1; i <= 3; i++) {
                    vertices.add(Float.parseFloat(parts[i]));
                }
            } else if ("f".equals(parts[0])) {
                int count = vertices.size() / 3;
                for (int i = 2; i + 1 < parts.length; i++) {
                    triangles.add(objIndex(parts[1], count));
                    triangles.add(objIndex(parts[i], count));
                    triangles.add(objIndex(parts[i + 1], count));
                }
            } else if ("mtllib".equals(parts[0]) && parts.length > 1 && texture == null) {
                texture = objTexture(new File(file.getParentFile(), line.trim().substring(6).trim()));
            }
        }
        int[] indices = new int[triangles.size()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = triangles.get(i);
        }
        return new Object3DData(id, toArray(vertices), indices, texture);
    }

    /** OBJ indices start at 1; negative ones count back from the last vertex read. */
    private static int objIndex(String token, int vertexCount) {
        int index = Integer.parseInt(token.split("/")[0]);
        return index < 0 ? vertexCount + index : index - 1;
    }

    private static File objTexture(File mtl) throws IOException {
        if (!mtl.isFile()) return null;
        for (String line : Files.readAllLines(mtl.toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+");
            if ("map_Kd".equals(parts[0]) && parts.length > 1) {
                return new File(mtl.getParentFile(), parts[parts.length - 1]);
            }
        }
        return null;
    }

    /** Binary STL when the size matches its triangle count, ASCII "vertex" lines otherwise. */
    private static Object3DData loadStl(File file, String id) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        List<Float> vertices = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (bytes.length >= 84 && 84 + 50L * (buffer.getInt(80) & 0xFFFFFFFFL) == bytes.length) {
            int count = buffer.getInt(80);
            for (int t = 0; t < count; t++) {
                for (int k = 0; k < 9; k++) {
                    vertices.add(buffer.getFloat(84 + 50 * t + 12 + 4 * k));
                }
            }
        } else {
            for (String line : new String(bytes, StandardCharsets.US_ASCII).split("\n")) {
                String[] parts = line.trim().split("\\s+");
                if ("vertex".equals(parts[0])) {
                    for (int i = 1; i <= 3; i++) {
                        vertices.add(Float.parseFloat(parts[i]));
                    }
                }
            }
        }
        int[] triangles = new int[vertices.size() / 9 * 3];
        for (int i = 0; i < triangles.length; i++) {
            triangles[i] = i;
        }
        return new Object3DData(id, toArray(vertices), triangles, null);
    }

    /** The position arrays of every geometry; their triangles are not read. */
    private static Object3DData loadDae(File file, String id) throws IOException {
        List<Float> vertices = new ArrayList<>();
        Matcher matcher = DAE_POSITIONS.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        while (matcher.find()) {
            String values = matcher.group(1).trim();
            if (values.isEmpty()) continue;
            for (String value : values.split("\\s+")) {
                vertices.add(Float.parseFloat(value));
            }
        }
        return new Object3DData(id, toArray(vertices), new int[0], null);
    }

    private static float[] toArray(List<Float> values) {
        float[] array = new float[values.size() - values.size() % 3];
        for (int i = 0; i < array.length; i++) {
            array[i] = values.get(i);
        }
        return array;
    }
}
