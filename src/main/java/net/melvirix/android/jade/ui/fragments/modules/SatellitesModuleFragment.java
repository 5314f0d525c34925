/*
 * Shows the device camera with the visible satellites drawn over it, each placed by its azimuth
 * and elevation and labelled and coloured by constellation, while the device's rotation turns the
 * overlay. onViewCreated fills the instruction card, reads the display rotation, gets the sensor
 * and location managers and picks the first back-facing camera. onResume registers the
 * rotation-vector sensor, opens the camera preview, requests GPS updates and adds a satellite
 * status listener; onPause removes each of these in the same order. Sensor, preview and satellite
 * callbacks each feed mOverlayView: a rotation matrix, a field of view and a full list of
 * satellites. The continue button clears all pending messages on mHandler and loads the next
 * module.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.SatellitesModule;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.satelliteview.OverlayView;
import net.melvirix.android.jade.ui.widgets.satelliteview.camera.CameraPreviewLayer;
import net.melvirix.android.jade.ui.widgets.satelliteview.camera.CameraUtil;
import net.melvirix.android.jade.ui.widgets.satelliteview.drawing.SatelliteComponent;
import net.melvirix.android.jade.ui.widgets.satelliteview.gps.GPSUtils;
import net.melvirix.android.jade.ui.widgets.satelliteview.math.Matrix4;
import net.melvirix.android.jade.ui.widgets.satelliteview.rotation.MagAccelListener;
import net.melvirix.android.jade.ui.widgets.satelliteview.rotation.RotationUpdateDelegate;
import net.melvirix.android.jade.ui.widgets.satelliteview.rotation.RotationVectorListener;
import net.melvirix.android.jade.util.MarkdownUtils;

public class SatellitesModuleFragment extends ModuleFragment<SatellitesModule> implements View.OnClickListener, RotationUpdateDelegate, CameraPreviewLayer.FOVUpdateDelegate {

    /**
     * Tag for this class's log messages.
     */
    private static final String TAG = SatellitesModuleFragment.class.getSimpleName();
    /**
     * Field of view given to the overlay until the camera preview reports its own through
     * onFOVUpdate.
     */
    private final static float DEFAULT_FOV = 40;
    // location manager to get location services from the system
    private LocationManager mLocationManager;

    // device rotation
    private Matrix4 mRotationMatrix = new Matrix4();

    private SensorManager mSensorManager;
    private CardView instructionCard;
    private TextView tvInstruction;
    private FloatingActionButton mFabContinue;
    private MagAccelListener mMagAccel;
    private RotationVectorListener mRotationVector;
    // display rotation angle
    private int mDisplayRotation;
    private OverlayView mOverlayView;

    /**
     * The listeners are kept in fields so that onPause unregisters the same instances that
     * onResume registered.
     */
    private LocationListener mLocationListener;
    private GnssStatus.Callback mGnssStatusListener;
    private GpsStatus.Listener mGpsStatusListener;
    /**
     * Last satellite status received; mGpsstatus is passed back into getGpsStatus so that the same
     * object is refilled on each event.
     */
    GnssStatus mGnssStatus = null;
    GpsStatus mGpsstatus = null;
    // camera variables
    private Camera mCamera = null;
    /**
     * Created by startCamera and set back to null by stopCamera, so it is non-null only while a
     * preview is shown.
     */
    private CameraPreviewLayer mPreview;
    private FrameLayout.LayoutParams mCameraViewLayoutParams;
    private FrameLayout mCameraViewHolder;
    // current fov for camera
    private float mFOV = DEFAULT_FOV;
    // number of available cameras in this device
    private int mNumCameras;
    // default camera id. -1 if no camera is found
    private int mDefaultCameraID = -1;

    /**
     * Puts the module in the arguments under the key "module".
     */
    public static ModuleFragment newInstance(Module module) {
        ModuleFragment fragment = new SatellitesModuleFragment();
        Bundle args = new Bundle();
        args.putParcelable("module", module);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_satellites_module, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The continue button is wired before the mModule check, so it still works when there is
        // no module. The early return leaves the managers null and the camera id at -1, so
        // onResume and onPause then skip the sensors, camera and location work.
        super.onViewCreated(view, savedInstanceState);
        instructionCard = (CardView) view.findViewById(R.id.instruction_card);
        tvInstruction = (TextView) view.findViewById(R.id.instruction);

        mFabContinue = (FloatingActionButton) view.findViewById(R.id.fab_continue);
        mFabContinue.setOnClickListener(this);

        if (mModule == null) return;

        playMusic();

        if (!Strings.isNullOrEmpty(mModule.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, (mModule.instruction));
            instructionCard.setVisibility(View.VISIBLE);
        } else {
            instructionCard.setVisibility(View.GONE);
        }
        applyTheme();

        // Read once here; onRotationUpdate uses this value to remap the sensor axes for landscape
        // screens.
        WindowManager window = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        mDisplayRotation = window.getDefaultDisplay().getRotation();

        // get orientation sensors
        mMagAccel = new MagAccelListener(this);
        mRotationVector = new RotationVectorListener(this);
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        mLocationManager = (LocationManager)
                getActivity().getSystemService(Context.LOCATION_SERVICE);
        mOverlayView = (OverlayView) view.findViewById(R.id.overlay);
        mOverlayView.setPerspectiveProjection(true);
        mOverlayView.setFOV(DEFAULT_FOV);

        // look for camera information
        mNumCameras = android.hardware.Camera.getNumberOfCameras();
        android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();

        // find a default camera (facing away from user)
        for (int i = 0; i < mNumCameras; i++) {
            android.hardware.Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) {
                mDefaultCameraID = i;
                break;
            }
        }

        mCameraViewHolder = (FrameLayout) view.findViewById(R.id.cameraPreviewHolder);
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(instructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().apply(mFabContinue);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.fab_continue:
                // Clears every pending callback and message on mHandler before leaving, so none of
                // them runs after the next module has loaded.
                mHandler.removeCallbacksAndMessages(null);
                loadNextModule();
                break;
        }
    }

    /**
     * Both listeners are unregistered first, so calling this more than once never registers the
     * rotation listener twice. Only the rotation-vector sensor is then registered, at game rate.
     * Its updates arrive through onRotationUpdate.
     */
    private void applySensors() {
        if (mSensorManager == null) return;
        mSensorManager.unregisterListener(mMagAccel);
        mSensorManager.unregisterListener(mRotationVector);
        mSensorManager.registerListener(
                mRotationVector,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                SensorManager.SENSOR_DELAY_GAME);
    }

    private void updateViews() {
        mOverlayView.rotateView(mRotationMatrix);
    }

    /**
     * Does nothing when no camera is open. The preview is detached before the camera is released,
     * and it is removed from the holder so the next startCamera adds a fresh one.
     */
    private void stopCamera() {
        if (mCamera != null) {
            mPreview.setCamera(null);
            mCamera.release();
            mCamera = null;

            mCameraViewHolder.removeView(mPreview);
            mPreview = null;
        }
    }

    /**
     * The preview is added to the holder before the camera opens. If a step throws before the
     * camera opens, the catch removes that preview again. If the camera did open, mCamera stays
     * set and stopCamera clears it later.
     */
    private void startCamera() {
        if (mCamera != null) return; // camera is running

        try {
            if (mDefaultCameraID != -1) {
                mCameraViewLayoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
                );
                mPreview = new CameraPreviewLayer(getContext(), this);
                mPreview.setCanAutoFocus(true);
                mCameraViewHolder.addView(mPreview, mCameraViewLayoutParams);

                mCamera = Camera.open(mDefaultCameraID);
                // Sets the camera's display orientation for this activity before the preview gets
                // the camera.
                CameraUtil.setCameraDisplayOrientation(getActivity(), mDefaultCameraID, mCamera);
                mPreview.setCamera(mCamera);
            }
        } catch (Exception e) {
            Log.e(TAG, "startCamera(): exception caught: " + e);
            if (mCamera == null && mPreview != null) {
                mCameraViewHolder.removeView(mPreview);
                mPreview = null;
            }
        }

    }

    /**
     * Receives the rotation values from the registered sensor listener. In ROTATION_90 the device
     * Y axis becomes the world X axis and minus X becomes Y; ROTATION_270 uses the mirror mapping.
     * ROTATION_0 and ROTATION_180 pass the values through unchanged. The input array is both
     * source and destination, so it is remapped in place before being copied into the matrix.
     */
    @Override
    public void onRotationUpdate(final float[] values) {
        switch (mDisplayRotation) {
            case Surface.ROTATION_90:
                SensorManager.remapCoordinateSystem(values,
                        SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X,
                        values);
                break;
            case Surface.ROTATION_270:
                SensorManager.remapCoordinateSystem(values,
                        SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X,
                        values);
                break;
            default:
                break;
        }

        mRotationMatrix.set(values);

        updateViews();
    }

    /**
     * Called by the camera preview with its size and angles. The angle along the longer side is
     * used: a 1920 x 1080 preview gives adjustedHFOV, and a 1080 x 1920 preview gives
     * adjustedVFOV. Either one replaces the overlay's field of view.
     */
    @Override
    public void onFOVUpdate(int previewWidth, int previewHeight, float horizontalFOV, float verticalFOV, float adjustedHFOV, float adjustedVFOV) {
        Log.e(TAG, "adjusted FOV for " + previewWidth + " x " + previewHeight
                + " h: " + horizontalFOV + " v: " + verticalFOV
                + " adjH: " + adjustedHFOV + " adjV: " + adjustedVFOV);

        // use the angle along the longer side of the preview
        if (previewWidth > previewHeight) {
            mFOV = adjustedHFOV;
        } else {
            mFOV = adjustedVFOV;
        }
        mOverlayView.setFOV(mFOV);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check covers the case where onViewCreated returned before the managers were
        // fetched.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mMagAccel);
            mSensorManager.unregisterListener(mRotationVector);
        }

        stopCamera();

        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
            // Uses the same GPSUtils check as onResume, so the listener kind that was added is the
            // kind that is removed.
            if (GPSUtils.isGnssStatusListenerSupported()) {
                removeGnssStatusListener();
            } else {
                removeGpsStatusListener();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        applySensors();
        startCamera();

        // Location updates are requested first, then the satellite status listener chosen by
        // GPSUtils is added.
        if (mLocationManager != null) {
            addLocationListener();
            if (GPSUtils.isGnssStatusListenerSupported()) {
                addGnssStatusListener();
            } else {
                addGpsStatusListener();
            }
        }
    }

    /**
     * Each status update rebuilds the whole list from indices 0 to getSatelliteCount() minus 1 and
     * replaces the overlay's satellites with it, so satellites no longer reported disappear. A
     * count of 0 clears the overlay. The constellation comes from GPSUtils using both the reported
     * constellation and the svid.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    private void addGnssStatusListener() {
        mGnssStatusListener = new GnssStatus.Callback() {
            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                mGnssStatus = status;
                int n = status.getSatelliteCount();
                List<SatelliteComponent> sats = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    int svid = status.getSvid(i);
                    GPSUtils.GnssType constellationType = GPSUtils.getGnssConstellationType(status.getConstellationType(i),svid);
                    float azim = status.getAzimuthDegrees(i);
                    float elev = status.getElevationDegrees(i);
                    sats.add(generateSatellite(svid, constellationType, azim, elev));
                }
                mOverlayView.setSatellites(sats);
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onStopped() {
            }

            @Override
            public void onFirstFix(int ttffMillis) {
            }
        };
        mLocationManager.registerGnssStatusCallback(mGnssStatusListener);
    }

    /**
     * The listener ignores every callback. The request itself is what runs the GPS provider, at
     * most one update per 5000 ms with no minimum distance, while the status listener reads the
     * satellites.
     */
    private void addLocationListener() {
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {

            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };

        // Register the listener with the Location Manager to receive location updates
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 0.0F, mLocationListener);
    }

    /**
     * Used when GPSUtils reports no GNSS status support. Every event refreshes mGpsstatus, but the
     * list is rebuilt and handed to the overlay only on satellite status events. Here the
     * constellation is worked out from the PRN alone.
     */
    private void addGpsStatusListener() {
        mGpsStatusListener = new GpsStatus.Listener() {
            @Override
            public void onGpsStatusChanged(int event) {
                mGpsstatus = mLocationManager.getGpsStatus(mGpsstatus);
                if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                    Iterable<GpsSatellite> satellites = mGpsstatus.getSatellites();
                    Iterator<GpsSatellite> sat = satellites.iterator();
                    List<SatelliteComponent> sats = new ArrayList<>();
                    while (sat.hasNext()) {
                        GpsSatellite satellite = sat.next();
                        GPSUtils.GnssType constellationType = GPSUtils.getGnssType(satellite.getPrn());
                        float azim = satellite.getAzimuth();
                        float elev = satellite.getElevation();
                        // use the sat information to show the satellite
                        sats.add(generateSatellite(satellite.getPrn(), constellationType, azim, elev));
                    }
                    mOverlayView.setSatellites(sats);
                }
            }
        };
        mLocationManager.addGpsStatusListener(mGpsStatusListener);
    }


    @RequiresApi(Build.VERSION_CODES.N)
    private void removeGnssStatusListener() {
        // Unregisters the callback that addGnssStatusListener stored in mGnssStatusListener.
        mLocationManager.unregisterGnssStatusCallback(mGnssStatusListener);
    }

    private void removeGpsStatusListener() {
        // Skipped when no listener was ever added.
        if (mLocationManager != null && mGpsStatusListener != null) {
            mLocationManager.removeGpsStatusListener(mGpsStatusListener);
        }
    }

    /**
     * Maps a constellation to a three-letter label and a colour. Types with no case of their own
     * get "UNK" and dark grey. The id is padded to at least two digits: NAVSTAR with id 5 gives
     * "GPS-05", and GLONASS with id 123 gives "GLO-123".
     */
    private SatelliteComponent generateSatellite(int id, GPSUtils.GnssType type, float azimuth, float elevation) {
        String emitter;
        int color;
        switch (type) {
            case NAVSTAR:
                emitter = "GPS";
                color = Color.parseColor("#0098a6");
                break;
            case GLONASS:
                emitter = "GLO";
                color = Color.parseColor("#e51c24");
                break;
            case GALILEO:
                emitter = "GAL";
                color = Color.parseColor("#303e9f");
                break;
            case BEIDOU:
                emitter = "BEI";
                color = Color.parseColor("#616161");
                break;
            case QZSS:
                emitter = "QZS";
                color = Color.parseColor("#509f0e");
                break;
            default:
                emitter = "UNK";
                color = Color.DKGRAY;
        }
        return new SatelliteComponent(
                String.format("%s-%02d", emitter, id).trim(),
                color,
                azimuth,
                elevation);
    }
}
