// Stand-in for Google Play services' BarcodeDetector: decodes the frames it is given with the
// served zxing core library.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.multi.MultipleBarcodeReader;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds barcodes in the grayscale plane of each frame. A given value keeps one id for the life of
 * the detector, so a {@link com.google.android.gms.vision.MultiProcessor} follows a code across
 * frames.
 */
public final class BarcodeDetector extends Detector<Barcode> {

    private final MultipleBarcodeReader mReader;
    private final Map<DecodeHintType, Object> mHints = new EnumMap<>(DecodeHintType.class);
    private final Map<String, Integer> mIds = new HashMap<>();

    private BarcodeDetector(int formats) {
        // Only the exact value QR_CODE narrows decoding, to QR codes. Any other mask, such as
        // QR_CODE combined with another format, falls to MultiFormatReader with no format hint, so
        // it reads every format zxing supports. The real detector limits detection to the formats
        // it was asked for.
        mReader = formats == Barcode.QR_CODE ? new QRCodeMultiReader()
                : new GenericMultipleBarcodeReader(new MultiFormatReader());
        mHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    @Override
    public synchronized SparseArray<Barcode> detect(Frame frame) {
        Frame.Metadata metadata = frame.getMetadata();
        int width = metadata.getWidth();
        int height = metadata.getHeight();
        byte[] gray = new byte[width * height];
        ByteBuffer source = frame.getGrayscaleImageData().duplicate();
        source.rewind();
        source.get(gray);

        SparseArray<Barcode> barcodes = new SparseArray<>();
        Result[] results;
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(gray, width, height, 0, 0, width, height, false)));
            results = mReader.decodeMultiple(bitmap, mHints);
        } catch (ReaderException e) {
            return barcodes;
        }
        for (Result result : results) {
            String value = result.getText();
            Integer id = mIds.get(value);
            if (id == null) {
                id = mIds.size();
                mIds.put(value, id);
            }
            ResultPoint[] points = result.getResultPoints();
            Point[] corners = new Point[points == null ? 0 : points.length];
            for (int i = 0; i < corners.length; i++) {
                corners[i] = upright(points[i], width, height, metadata.getRotation());
            }
            barcodes.put(id, new Barcode(value, value, corners));
        }
        return barcodes;
    }

    /**
     * A point of the raw image in the frame turned clockwise by rotation × 90°.
     */
    private static Point upright(ResultPoint point, int width, int height, int rotation) {
        int x = Math.round(point.getX());
        int y = Math.round(point.getY());
        switch (rotation) {
            case Frame.ROTATION_90:
                return new Point(height - y, x);
            case Frame.ROTATION_180:
                return new Point(width - x, height - y);
            case Frame.ROTATION_270:
                return new Point(y, width - x);
            default:
                return new Point(x, y);
        }
    }

    public static class Builder {

        private int mFormats = Barcode.ALL_FORMATS;

        /**
         * The context is ignored in this stub, unlike the real builder, which uses it to create
         * the detector.
         */
        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            mFormats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(mFormats);
        }
    }
}
