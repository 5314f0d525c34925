package net.melvirix.android.jade.camera.qrcode;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import net.melvirix.android.jade.camera.GraphicOverlay;

/**
 * Makes a tracker for each new barcode; every tracker shows the same graphic and reports to the
 * same listener.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

    private final BarcodeGraphicTracker.DetectionListener mListener;
    private final GraphicOverlay<BarcodeGraphic> mOverlay;
    private final BarcodeGraphic mGraphic;

    public BarcodeTrackerFactory(BarcodeGraphicTracker.DetectionListener listener, GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic) {
        mListener = listener;
        mOverlay = overlay;
        mGraphic = graphic;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return new BarcodeGraphicTracker(mOverlay, mGraphic, mListener);
    }
}
