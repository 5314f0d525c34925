// Stand-in for the 3D scene library's object data: a model's vertices and triangles with its colour,
// texture and placement (no GL buffers).
package games.explor.android.scene.model;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * One object of a scene. World coordinates are the model's vertices, centred, scaled, rotated
 * about x, then y, then z, and moved to the position.
 */
public class Object3DData {
    private static final String TAG = "Object3DData";

    private final String mId;
    private final float[] mVertices;
    private final int[] mTriangles;
    private final File mTextureFile;
    private byte[] mTextureData;
    private float[] mColor = {1f, 1f, 1f, 1f};
    private float[] mCenter = {0f, 0f, 0f};
    private float mScale = 1f;
    private float[] mPosition = {0f, 0f, 0f};
    private float[] mRotation = {0f, 0f, 0f};
    private float[] mWorldVertices;

    /**
     * @param vertices  x, y, z of each vertex
     * @param triangles three vertex indices per triangle
     * @param textureFile the texture image, or null
     */
    public Object3DData(String id, float[] vertices, int[] triangles, File textureFile) {
        mId = id;
        mVertices = vertices;
        mTriangles = triangles;
        mTextureFile = textureFile;
    }

    public String getId() {
        return mId;
    }

    public float[] getColor() {
        return mColor;
    }

    /** RGBA in 0..1. */
    public Object3DData setColor(float[] color) {
        mColor = color;
        return this;
    }

    public int[] getTriangles() {
        return mTriangles;
    }

    /** Reads the texture image, if the model names one that exists. */
    public void loadTexture() {
        if (mTextureFile == null || !mTextureFile.isFile()) return;
        try {
            mTextureData = Files.readAllBytes(mTextureFile.toPath());
        } catch (IOException e) {
            Log.e(TAG, "Error loading texture " + mTextureFile, e);
        }
    }

    public byte[] getTextureData() {
        return mTextureData;
    }

    /** Centres the model on its bounding box, scales its largest side to maxSize and moves it to position. */
    public synchronized void centerAndScale(float maxSize, float[] position) {
        float[] bounds = bounds(mVertices);
        if (bounds != null) {
            mCenter = new float[]{(bounds[0] + bounds[3]) / 2, (bounds[1] + bounds[4]) / 2, (bounds[2] + bounds[5]) / 2};
            float largest = Math.max(bounds[3] - bounds[0], Math.max(bounds[4] - bounds[1], bounds[5] - bounds[2]));
            mScale = largest > 0 ? maxSize / largest : 1f;
        }
        mPosition = position.clone();
        mWorldVertices = null;
    }

    /** Degrees about x, y and z. */
    public synchronized void setRotation(float[] rotation) {
        mRotation = rotation.clone();
        mWorldVertices = null;
    }

    public synchronized float[] getWorldVertices() {
        if (mWorldVertices == null) {
            float[] world = new float[mVertices.length];
            double[] rad = {Math.toRadians(mRotation[0]), Math.toRadians(mRotation[1]), Math.toRadians(mRotation[2])};
            for (int i = 0; i + 2 < mVertices.length; i += 3) {
                double x = (mVertices[i] - mCenter[0]) * mScale;
                double y = (mVertices[i + 1] - mCenter[1]) * mScale;
                double z = (mVertices[i + 2] - mCenter[2]) * mScale;
                double t = y * Math.cos(rad[0]) - z * Math.sin(rad[0]);
                z = y * Math.sin(rad[0]) + z * Math.cos(rad[0]);
                y = t;
                t = x * Math.cos(rad[1]) + z * Math.sin(rad[1]);
                z = -x * Math.sin(rad[1]) + z * Math.cos(rad[1]);
                x = t;
                t = x * Math.cos(rad[2]) - y * Math.sin(rad[2]);
                y = x * Math.sin(rad[2]) + y * Math.cos(rad[2]);
                x = t;
                world[i] = (float) x + mPosition[0];
                world[i + 1] = (float) y + mPosition[1];
                world[i + 2] = (float) z + mPosition[2];
            }
            mWorldVertices = world;
        }
        return mWorldVertices;
    }

    /** {minX, minY, minZ, maxX, maxY, maxZ} in world coordinates, or null without vertices. */
    public float[] getWorldBounds() {
        return bounds(getWorldVertices());
    }

    private static float[] bounds(float[] vertices) {
        if (vertices.length < 3) return null;
        float[] b = {vertices[0], vertices[1], vertices[2], vertices[0], vertices[1], vertices[2]};
        for (int i = 0; i + 2 < vertices.length; i += 3) {
            for (int k = 0; k < 3; k++) {
                b[k] = Math.min(b[k], vertices[i + k]);
                b[k + 3] = Math.max(b[k + 3], vertices[i + k]);
            }
        }
        return b;
    }
}
