/*
 * Fakes a camera device under Robolectric, launches MainActivity on it and checks what its first
 * start shows: the timing labels, the button size, the opened camera and its running preview, the
 * hidden progress bar and play button, and the stub ad, then draws the screen to a PNG.
 * setUpDevice registers the features, permissions, cameras, profiles and sensor before start()
 * builds the activity, and start() then sends surfaceCreated by hand. The static helpers look up
 * views, the preview's camera, camera parameters and the saved settings, and click views through
 * the main looper for other tests.
 */
package bratavia.timelaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

/**
 * Starts Timelaps the way its users do: MainActivity on a landscape device with a back and a front
 * camera, both permissions granted. Leaves a picture of the screen in target/start-screen.png.
 * The other tests reuse {@link #setUpDevice()} and the helpers below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Before
    public void setUp() {
        // Robolectric resets shadow state and the application between tests, so the fake device is
        // built again before each one.
        setUpDevice();
    }

    @Test
    public void startLoadsSettingsOpensCameraAndShowsPreviewAndLabels() throws Exception {
        // start() has already fired surfaceCreated, so the preview can be checked right away.
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();

        // First start: the camera lists 10, 15 and 30 fps, so 30 is picked and saved.
        assertEquals(30, settings().getInt("fps", 0));
        assertEquals("Frame interval: 1.0 s", text(activity, R.id.textview_frame_intervall));
        assertEquals("Video length: 00:01:00", text(activity, R.id.textview_video_length));
        // The labels agree with each other: 1 minute of video at 30 fps is 1800 frames, and one
        // frame every 1.0 s takes 1800 s, which is 30 minutes of recording, so time runs 30 min /
        // 1 min = 30x faster.
        assertEquals("Recording: 00:30:00", text(activity, R.id.textview_recording));
        assertEquals("Speed: 30x", text(activity, R.id.textview_speed));
        assertEquals("FPS: 30", text(activity, R.id.textview_fps));
        // Buttons are a tenth of the display's height.
        assertEquals(54, activity.findViewById(R.id.button_grid).getLayoutParams().width);

        // Camera 0 is open with the saved parameters, and its preview runs on the view's holder.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The preview is the last child of camera_preview; see preview().
        CameraPreview preview = preview(activity);
        Camera camera = camera(preview);
        assertEquals("auto", camera.getParameters().getWhiteBalance());
        assertEquals(0, camera.getParameters().getZoom());
        // The same object, not just an equal one: the camera was handed this view's own holder.
        assertSame(preview.getHolder(), shadowOf(camera).getPreviewDisplay());
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_play).getVisibility());
        // The banner is the stub AdView, a TextView, so its text shows that loadAd ran.
        assertEquals("Ad", ((TextView) activity.findViewById(R.id.adView)).getText().toString());

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; in native graphics mode the draw call
        // below fills it with real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The device: camera and flash, both permissions, a back and a front camera, profiles, sensor. */
    static void setUpDevice() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The back camera offers three focus modes and three video sizes, while the front one has
        // only fixed focus and two sizes, so the two cameras can be told apart.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "auto,continuous-video,macro", "1920x1080,1280x720,720x480");
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, "fixed", "1280x720,352x288");
        // Only camera 0 gets time-lapse profiles, and all four qualities carry the same 1280x720,
        // 30 fps H.264 profile with AAC audio.
        for (int quality : new int[]{CamcorderProfile.QUALITY_TIME_LAPSE_LOW, CamcorderProfile.QUALITY_TIME_LAPSE_HIGH,
                CamcorderProfile.QUALITY_TIME_LAPSE_1080P, CamcorderProfile.QUALITY_TIME_LAPSE_720P}) {
            ShadowCamcorderProfile.addProfile(0, quality,
                    ShadowCamcorderProfile.createProfile(30, quality, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                            10000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2));
        }
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    static void addCamera(int id, int facing, String focusModes, String videoSizes) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // The info is registered first so that Camera.open(id) on the next line finds this id.
        ShadowCamera.addCameraInfo(id, info);
        // Values are written into this Parameters object and never passed back with setParameters;
        // they reach later opens of the id only because parameters are shared per id, as
        // parameters() notes.
        Camera.Parameters parameters = Camera.open(id).getParameters();
        // The -values keys hold comma-separated lists, which the getSupported getters of
        // Camera.Parameters split into lists.
        parameters.set("focus-mode-values", focusModes);
        parameters.set("video-size-values", videoSizes);
        parameters.set("effect-values", id == 0 ? "none,mono,sepia" : "none,negative");
        parameters.set("whitebalance-values", id == 0 ? "auto,daylight,cloudy-daylight" : "auto,incandescent");
        parameters.set("effect", "none");
        parameters.set("whitebalance", "auto");
        parameters.set("flash-mode", "off");
        parameters.set("zoom-supported", "true");
        // Max zoom differs per camera; the start test expects zoom 0 on camera 0.
        parameters.set("max-zoom", id == 0 ? "5" : "3");
        parameters.set("min-exposure-compensation", "-2");
        parameters.set("max-exposure-compensation", "2");
        parameters.set("auto-whitebalance-lock-supported", "true");
        parameters.set("auto-exposure-lock-supported", "true");
    }

    /** Launches MainActivity and lets the surface host create the preview's surface. */
    static ActivityController<MainActivity> start() {
        // setup() takes the activity through create, start, postCreate, resume and visible, so
        // views are laid out before the checks.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        // Robolectric's fake surface holder never creates a surface itself, so without this the
        // preview's surfaceCreated would not run.
        createSurface(controller.get());
        return controller;
    }

    static void createSurface(MainActivity activity) {
        CameraPreview preview = preview(activity);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
        // The callbacks are copied into an array so that a callback which adds or removes
        // callbacks cannot disturb the loop.
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
    }

    /** The newest preview in camera_preview. */
    static CameraPreview preview(MainActivity activity) {
        FrameLayout frame = activity.findViewById(R.id.camera_preview);
        // Taking the last child picks the most recently added preview; with no children,
        // getChildAt(-1) gives null.
        return (CameraPreview) frame.getChildAt(frame.getChildCount() - 1);
    }

    /** The camera that the preview shows. */
    static Camera camera(CameraPreview preview) {
        // Reads the private field mCamera by name, so renaming that field in CameraPreview breaks
        // this helper at run time.
        return ReflectionHelpers.getField(preview, "mCamera");
    }

    /** The parameters of camera id, which every Camera opened on that id shares. */
    static Camera.Parameters parameters(int id) {
        return Camera.open(id).getParameters();
    }

    static SharedPreferences settings() {
        // The file name and mode must match those the settings are saved under, or every read here
        // finds only defaults.
        return RuntimeEnvironment.getApplication().getSharedPreferences("loadsettings", Context.MODE_PRIVATE);
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The drawable resource that an ImageButton shows. */
    static int icon(MainActivity activity, int id) {
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static AlertDialog click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs the work that the click posted to the main looper, such as showing a dialog.
        ShadowLooper.idleMainLooper();
        // This is the most recently shown dialog, which may come from an earlier click if this
        // click showed none.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets work posted by the button's listener finish before the test continues.
        ShadowLooper.idleMainLooper();
    }
}
