// Stand-in for Google Play services' vision Frame: one camera image given to a Detector.
package com.google.android.gms.vision;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;

import java.nio.ByteBuffer;

/**
 * An image, either a bitmap or a YUV buffer (NV16, NV21 or YV12) whose first width × height bytes
 * are the grayscale plane, with its metadata.
 */
public class Frame {

    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;

    private final Metadata mMetadata = new Metadata();
    private ByteBuffer mData;
    private Bitmap mBitmap;

    private Frame() {
    }

    public Metadata getMetadata() {
        return mMetadata;
    }

    /**
     * The grayscale plane; for a bitmap frame, the luminance of its pixels.
     */
    public ByteBuffer getGrayscaleImageData() {
        if (mBitmap == null) {
            return mData;
        }
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        int[] pixels = new int[width * height];
        mBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] gray = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            gray[i] = (byte) ((((pixel >> 16) & 0xff) * 299 + ((pixel >> 8) & 0xff) * 587 + (pixel & 0xff) * 114) / 1000);
        }
        return ByteBuffer.wrap(gray);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Size, id, time and rotation of a frame. The rotation (a ROTATION_ constant) is how far the
     * image must turn clockwise to be upright.
     */
    public static class Metadata {

        private int mWidth;
        private int mHeight;
        private int mId;
        private long mTimestampMillis;
        private int mRotation;
        private int mFormat = -1;

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public int getId() {
            return mId;
        }

        public long getTimestampMillis() {
            return mTimestampMillis;
        }

        public int getRotation() {
            return mRotation;
        }

        /**
         * The ImageFormat of the buffer, or -1 for a bitmap frame.
         */
        public int getFormat() {
            return mFormat;
        }
    }

    public static class Builder {

        private final Frame mFrame = new Frame();

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            if (data == null) {
                throw new IllegalArgumentException("Null image data supplied.");
            }
            if (data.capacity() < width * height) {
                throw new IllegalArgumentException("Invalid image data size.");
            }
            if (format != ImageFormat.NV16 && format != ImageFormat.NV21 && format != ImageFormat.YV12) {
                throw new IllegalArgumentException("Unsupported image format: " + format);
            }
            mFrame.mData = data;
            mFrame.mBitmap = null;
            mFrame.mMetadata.mWidth = width;
            mFrame.mMetadata.mHeight = height;
            mFrame.mMetadata.mFormat = format;
            return this;
        }

        public Builder setBitmap(Bitmap image) {
            mFrame.mBitmap = image;
            mFrame.mData = null;
            mFrame.mMetadata.mWidth = image.getWidth();
            mFrame.mMetadata.mHeight = image.getHeight();
            mFrame.mMetadata.mFormat = -1;
            return this;
        }

        public Builder setId(int id) {
            mFrame.mMetadata.mId = id;
            return this;
        }

        public Builder setTimestampMillis(long timestampMillis) {
            mFrame.mMetadata.mTimestampMillis = timestampMillis;
            return this;
        }

        public Builder setRotation(int rotation) {
            mFrame.mMetadata.mRotation = rotation;
            return this;
        }

        public Frame build() {
            if (mFrame.mData == null && mFrame.mBitmap == null) {
                throw new IllegalStateException("Missing image data.  Call either setBitmap or setImageData to specify the image");
            }
            return mFrame;
        }
    }
}
