/*
 * Relays the vision library's tracker callbacks for one barcode. The shared graphic is added to
 * the overlay on each update and removed when the barcode goes missing or tracking ends. Each step
 * except the end is also reported to an optional listener.
 */
package net.melvirix.android.jade.camera.qrcode;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import net.melvirix.android.jade.camera.GraphicOverlay;

/**
 * Follows one detected barcode: shows its graphic on the overlay while the barcode is seen, and
 * reports each step to the {@link DetectionListener}.
 */
public class BarcodeGraphicTracker extends Tracker<Barcode> {

    private final GraphicOverlay<BarcodeGraphic> mOverlay;
    private final BarcodeGraphic mGraphic;
    private final DetectionListener mListener;

    BarcodeGraphicTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic, DetectionListener listener) {
        mOverlay = overlay;
        mGraphic = graphic;
        mListener = listener;
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        // The id is set before the listener sees the graphic, so the listener can read it.
        mGraphic.setId(id);
        if (mListener != null) {
            mListener.onDetectNewItem(id, item, mGraphic);
        }
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
        // This is called on every update, but the overlay keeps its graphics in a set, so repeated
        // adds leave one entry.
        mOverlay.add(mGraphic);
        mGraphic.updateItem(item);
        if (mListener != null) {
            mListener.onDetectUpdate(detections, item, mGraphic);
        }
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detections) {
        mOverlay.remove(mGraphic);
        if (mListener != null) {
            mListener.onDetectMissing(detections, mGraphic);
        }
    }

    @Override
    public void onDone() {
        // Tracking has ended, so the graphic is removed; no listener callback is made here.
        mOverlay.remove(mGraphic);
    }

    /**
     * Told about barcodes as they appear, move and disappear; called on the detector's thread.
     */
    public interface DetectionListener {

        void onDetectNewItem(int id, Barcode item, BarcodeGraphic graphic);

        void onDetectUpdate(Detector.Detections<Barcode> detections, Barcode item, BarcodeGraphic graphic);

        void onDetectMissing(Detector.Detections<Barcode> detections, BarcodeGraphic graphic);
    }
}
