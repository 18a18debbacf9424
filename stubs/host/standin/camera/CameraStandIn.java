/*
 * Stand-in for the phone's camera, for the tests and the start command; it is no part of the app.
 * It puts one back camera into Robolectric's CameraManager, so that CameraX (served, as the app
 * uses it) finds, opens and binds it, shows the preview surface that a screen's PreviewView asks
 * for, and answers each still capture with a generated picture (a gradient, as a JPEG of the size
 * asked) through the ImageReader that CameraX made, so the picture reaches the app's own callback.
 * Robolectric's camera session takes requests and answers none, and its images have no pixels:
 * the two shadows below do those steps. They are registered with
 *   shadows=standin.camera.CameraStandIn$Session,standin.camera.CameraStandIn$Frame
 * (robolectric.properties, or @Config(shadows = ...)); they have work only once install(context)
 * put the camera in.
 */
package standin.camera;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.impl.PhysicalCaptureResultInfo;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.os.Bundle;
import android.util.Range;
import android.util.Rational;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

public final class CameraStandIn {
    /** The camera's id. */
    public static final String BACK_CAMERA = "0";

    /** Output sizes of the sensor (4:3 and 16:9), largest first. */
    private static final int[][] SIZES = {{1600, 1200}, {1280, 720}, {640, 480}, {320, 240}};

    /** Preview frames are stamped from here on; a picture carries its reader's frame count. */
    private static final long PREVIEW_TIME = 1L << 40;

    private static long frameNumber;

    private CameraStandIn() {}

    /**
     * Puts the back camera into the CameraManager and lets the phone's screen give each camera
     * preview of a started screen its surface. Call it before the camera screen starts.
     */
    public static void install(Context context) {
        CameraManager manager = context.getSystemService(CameraManager.class);
        ((ShadowCameraManager) Shadow.extract(manager)).addCamera(BACK_CAMERA, characteristics());
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new PreviewScreen());
    }

    /**
     * What CameraX reads of the camera: a fixed-focus back camera without flash. At the LEGACY
     * level CameraX's PreviewView shows the preview through a TextureView, which the screen below
     * serves; Robolectric's SurfaceView has no surface to give.
     */
    private static CameraCharacteristics characteristics() {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(c);
        s.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 0);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, SIZES[0][0], SIZES[0][1]));
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 0f);
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {CameraMetadata.CONTROL_AF_MODE_OFF});
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] {CameraMetadata.CONTROL_AE_MODE_ON});
        s.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] {CameraMetadata.CONTROL_AWB_MODE_AUTO});
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[] {new Range<>(15, 30), new Range<>(30, 30)});
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(0, 0));
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 1));
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 1f);
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams());
        return c;
    }

    /** Each size as JPEG, YUV and PRIVATE output, at 30 frames a second. */
    private static StreamConfigurationMap streams() {
        int[] formats = {0x21 /* BLOB: JPEG */, ImageFormat.YUV_420_888, ImageFormat.PRIVATE};
        List<StreamConfiguration> configs = new ArrayList<>();
        List<StreamConfigurationDuration> durations = new ArrayList<>();
        for (int format : formats) {
            for (int[] size : SIZES) {
                configs.add(new StreamConfiguration(format, size[0], size[1], false));
                durations.add(new StreamConfigurationDuration(format, size[0], size[1], 33_333_333L));
            }
        }
        return new StreamConfigurationMap(configs.toArray(new StreamConfiguration[0]),
                durations.toArray(new StreamConfigurationDuration[0]), new StreamConfigurationDuration[0],
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, false);
    }

    /** A picture of the given size: a gradient from blue to orange, as JPEG. */
    private static byte[] picture(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int r = 255 * x / width, g = 128 * y / height;
                image.setRGB(x, y, (r << 16) | (g << 8) | (255 - r));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * The phone's screen: after each layout of a started screen, a camera preview (the TextureView
     * that CameraX's PreviewView puts up) gets its surface, as the display would hand it over.
     */
    private static final class PreviewScreen implements Application.ActivityLifecycleCallbacks {
        private final Set<TextureView> shown = Collections.newSetFromMap(new WeakHashMap<>());

        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
            View root = activity.getWindow().getDecorView();
            root.getViewTreeObserver().addOnGlobalLayoutListener(() -> show(root));
        }

        private void show(View view) {
            if (view instanceof TextureView) {
                TextureView texture = (TextureView) view;
                if (texture.getSurfaceTextureListener() != null && shown.add(texture)) {
                    int width = Math.max(texture.getWidth(), 1), height = Math.max(texture.getHeight(), 1);
                    texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), width, height);
                }
            } else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) show(group.getChildAt(i));
            }
        }

        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    }

    /**
     * The camera's capture session: a still capture request is exposed at once; the picture goes
     * to each ImageReader among its targets, then the capture is reported started and completed
     * with the picture's timestamp, as CameraX pairs result and image by it.
     */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject private CameraCaptureSessionImpl session;

        @Implementation
        protected int captureBurstRequests(List<CaptureRequest> requests, Executor executor,
                CameraCaptureSession.CaptureCallback callback) {
            return report(requests, executor, callback, true);
        }

        @Implementation
        protected int captureSingleRequest(CaptureRequest request, Executor executor,
                CameraCaptureSession.CaptureCallback callback) {
            return report(Collections.singletonList(request), executor, callback, true);
        }

        @Implementation
        protected int setSingleRepeatingRequest(CaptureRequest request, Executor executor,
                CameraCaptureSession.CaptureCallback callback) {
            return report(Collections.singletonList(request), executor, callback, false);
        }

        /**
         * Reports one frame for each request, started and completed. A still capture first
         * exposes its picture; a repeating request (the preview) reports one frame, with a
         * timestamp apart from the pictures'.
         */
        private int report(List<CaptureRequest> requests, Executor executor,
                CameraCaptureSession.CaptureCallback callback, boolean still) {
            int sequence = (int) ++frameNumber;
            for (CaptureRequest request : requests) {
                long frame = ++frameNumber;
                long timestamp = still ? expose(request) : PREVIEW_TIME + frame;
                executor.execute(() -> {
                    callback.onCaptureStarted(session, request, timestamp, frame);
                    callback.onCaptureCompleted(session, request, result(request, timestamp, frame));
                });
            }
            long last = frameNumber;
            if (still) executor.execute(() -> callback.onCaptureSequenceCompleted(session, sequence, last));
            return sequence;
        }

        @Implementation
        protected void stopRepeating() {}

        @Implementation
        protected void abortCaptures() {}

        /**
         * Posts a frame to each ImageReader the request targets (Robolectric's reader surface);
         * the reader stamps the image with its frame count, which is returned.
         */
        private static long expose(CaptureRequest request) {
            long timestamp = 0;
            for (Surface surface : request.getTargets()) {
                if (surface.getClass().getName().equals(ShadowImageReader.class.getName() + "$FakeSurface")) {
                    Canvas canvas = surface.lockCanvas(null);
                    surface.unlockCanvasAndPost(canvas);
                    Object reader = ReflectionHelpers.getField(surface, "this$0");
                    timestamp = ((AtomicLong) ReflectionHelpers.getField(reader, "imageCount")).get();
                }
            }
            return timestamp;
        }

        private TotalCaptureResult result(CaptureRequest request, long timestamp, long frame) {
            TotalCaptureResult result = new TotalCaptureResult(BACK_CAMERA, new CameraMetadataNative(), request,
                    (int) frame, frame, new ArrayList<>(), CameraCaptureSession.SESSION_ID_NONE,
                    new PhysicalCaptureResultInfo[0]);
            CameraMetadataNative values = ReflectionHelpers.getField(result, "mResults");
            values.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
            values.set(CaptureResult.CONTROL_AE_STATE, CameraMetadata.CONTROL_AE_STATE_CONVERGED);
            values.set(CaptureResult.CONTROL_AF_STATE, CameraMetadata.CONTROL_AF_STATE_INACTIVE);
            values.set(CaptureResult.CONTROL_AWB_STATE, CameraMetadata.CONTROL_AWB_STATE_CONVERGED);
            return result;
        }
    }

    /** An image of a reader that the camera filled: one plane, the JPEG picture of its size. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        private Image.Plane[] planes;

        @Implementation
        protected Image.Plane[] getPlanes() {
            if (planes == null) {
                ByteBuffer jpeg = ByteBuffer.wrap(picture(getWidth(), getHeight()));
                planes = new Image.Plane[] {new Image.Plane() {
                    @Override public int getRowStride() { return 0; }
                    @Override public int getPixelStride() { return 0; }
                    @Override public ByteBuffer getBuffer() { return jpeg; }
                }};
            }
            return planes.clone();
        }
    }
}
