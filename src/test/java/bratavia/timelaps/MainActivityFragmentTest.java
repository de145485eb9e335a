/*
 * Drives the main screen's fragment end to end: its settings dialogs, recording, zoom and focus,
 * camera switching, the screen cover, rotation, pausing and the ad. Each test begins with
 * StartTest.setUpDevice, usually starts the activity through StartTest.start, and then checks the
 * saved preferences, the camera parameters and the view state. The class-wide RecorderShadow lets
 * recordings be inspected and a failing stop be simulated. Where the fragment waits on real time,
 * the tests sleep and then idle the main looper so queued work runs before the asserts.
 */
package bratavia.timelaps;

import static bratavia.timelaps.StartTest.camera;
import static bratavia.timelaps.StartTest.click;
import static bratavia.timelaps.StartTest.icon;
import static bratavia.timelaps.StartTest.ok;
import static bratavia.timelaps.StartTest.parameters;
import static bratavia.timelaps.StartTest.preview;
import static bratavia.timelaps.StartTest.settings;
import static bratavia.timelaps.StartTest.start;
import static bratavia.timelaps.StartTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = MainActivityFragmentTest.RecorderShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityFragmentTest {

    /**
     * The recorder's shadow, which also keeps the parameters that capture rate and orientation hint set, and
     * throws from stop, as a device's recorder does, while no frame has been captured.
     */
    @Implements(MediaRecorder.class)
    public static class RecorderShadow extends ShadowMediaRecorder {
        /**
         * Every setParameter string in call order, such as "time-lapse-fps=0.4". Each recorder has
         * its own list, and it is never cleared.
         */
        final List<String> parameters = new ArrayList<String>();
        /**
         * Set by a test to make the next stop throw, as a recorder that has captured nothing does.
         */
        boolean noFrameYet;

        @Implementation
        protected void setParameter(String nameValuePair) {
            parameters.add(nameValuePair);
        }

        @Implementation
        protected void stop() {
            // Throws before the base stop runs, so the shadow's state stays as it was before the
            // call.
            if (noFrameYet) throw new RuntimeException("stop failed");
            super.stop();
        }
    }

    /**
     * The application whose package manager features and permissions the tests change.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StartTest.setUpDevice();
    }

    private static MediaRecorder recorder(MainActivity activity) {
        // Reads the fragment's private mMediaRecorder field. It is null when no recording is set
        // up.
        return ReflectionHelpers.getField(activity.getSupportFragmentManager().findFragmentById(android.R.id.content), "mMediaRecorder");
    }

    private static RecorderShadow recorderShadow(MainActivity activity) {
        // The cast holds because the class Config installs RecorderShadow for every MediaRecorder.
        return (RecorderShadow) org.robolectric.shadow.api.Shadow.extract(recorder(activity));
    }

    /**
     * Depth-first search for the first NumberPicker, used for dialogs whose picker has no id to
     * look up.
     */
    private static NumberPicker picker(View view) {
        if (view instanceof NumberPicker) return (NumberPicker) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                NumberPicker found = picker(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static NumberPicker picker(AlertDialog dialog, int id) {
        return (NumberPicker) dialog.findViewById(id);
    }

    private static void press(View view, int action) {
        // A bare touch at (0, 0) with the current time. It is enough for listeners that only look
        // at the action.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 0, 0, 0));
    }

    @Test
    public void withoutCameraToastsAndEndsTheProcess() throws Exception {
        // Reports that the device has no camera, the case the fragment refuses to run in.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        final int[] exitStatus = {-1};
        SecurityManager previous = System.getSecurityManager();
        // Allows everything but records the exit status and refuses the exit, so System.exit
        // cannot end the test JVM.
        System.setSecurityManager(new SecurityManager() {
            // Allowing every permission also lets the finally block put the previous manager back.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit refused in the test");
            }
        });
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            assertEquals("Timelapse only works with a camera.", ShadowToast.getTextOfLatestToast());
            // Polls for up to 6 s (60 × 100 ms) until an exit is seen, because the exit need not
            // happen during setup.
            for (int i = 0; i < 60 && exitStatus[0] < 0; i++) Thread.sleep(100);
        } finally {
            System.setSecurityManager(previous);
        }
        // 0 shows that an exit with normal status was requested. -1 would mean no exit came.
        assertEquals(0, exitStatus[0]);
    }

    @Test
    public void permissionsAreAskedOneAtATimeAndTheAnswerReachesTheFragment() {
        // Both permissions start out denied, so the fragment must ask for them.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity denied = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Refusing the camera permission finishes the activity.
        answer(denied, Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        assertTrue(denied.isFinishing());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(controller.get().isFinishing());
        // Each answer is followed by the next request, one permission per request, which the
        // answer helper checks. Once both are granted, a camera is attached to the preview.
        answer(controller.get(), Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        ShadowLooper.idleMainLooper();
        assertFalse(controller.get().isFinishing());
        answer(controller.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        ShadowLooper.idleMainLooper();
        assertFalse(controller.get().isFinishing());
        assertNotNull(camera(preview(controller.get())));
    }

    /** Answers the activity's pending permission request the way the system does. */
    private void answer(MainActivity activity, String permission, int result) {
        // The shadow records a permission request as a started-for-result intent that carries the
        // requested names.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Each request must name exactly this one permission.
        assertArrayEquals(new String[]{permission}, request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        // Granting in the shadow first means later permission checks agree with the answer that is
        // delivered.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(permission);
        // Delivers the reply as the system's permission dialog does, with names and results in the
        // matching extras.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    @Test
    public void frameIntervalOkSavesAndRefreshesLabelsCancelKeepsAll() {
        MainActivity activity = start().get();
        AlertDialog dialog = click(activity, R.id.button_frame_intervall);
        // The seconds picker keeps its 1 s, so 1 min + 1 s + 50/100 s gives 61.5 s.
        picker(dialog, R.id.npMinute).setValue(1);
        picker(dialog, R.id.npHundrethOfASecond).setValue(50);
        ok(dialog);
        assertEquals(1, settings().getInt("frameEverySeconds_mi", 0));
        assertEquals(50, settings().getInt("frameEverySeconds_ms", 0));
        // 60 s of video at 30 fps is 1800 frames. 1800 × 61.5 s = 110700 s, which is 30:45:00, and
        // the speed is 61.5 × 30 = 1845x.
        assertEquals("Frame interval: 61.5 s", text(activity, R.id.textview_frame_intervall));
        assertEquals("Recording: 30:45:00", text(activity, R.id.textview_recording));
        assertEquals("Speed: 1845x", text(activity, R.id.textview_speed));

        dialog = click(activity, R.id.button_frame_intervall);
        picker(dialog, R.id.npHour).setValue(2);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Cancel stores nothing: the hour key is still absent and the label is unchanged.
        assertEquals(0, settings().getInt("frameEverySeconds_hh", 0));
        assertEquals("Frame interval: 61.5 s", text(activity, R.id.textview_frame_intervall));
    }

    @Test
    public void frameRateOkSavesAndRefreshesLabels() {
        MainActivity activity = start().get();
        AlertDialog dialog = click(activity, R.id.button_video_frame_rate);
        NumberPicker fps = picker(dialog.getWindow().getDecorView());
        // Only 24 and 30 are offered. The picker's value is an index, so 1 means 30 and 0 means
        // 24.
        assertArrayEquals(new String[]{"24", "30"}, fps.getDisplayedValues());
        assertEquals(1, fps.getValue());
        fps.setValue(0);
        ok(dialog);
        assertEquals(24, settings().getInt("fps", 0));
        assertEquals("FPS: 24", text(activity, R.id.textview_fps));
        // 60 s of video at 24 fps is 1440 frames, 1 s apart: 1440 s is 00:24:00, and 1 s × 24
        // gives a speed of 24x.
        assertEquals("Recording: 00:24:00", text(activity, R.id.textview_recording));
        assertEquals("Speed: 24x", text(activity, R.id.textview_speed));
    }

    @Test
    public void videoLengthOkSavesLengthAndStopSwitch() {
        MainActivity activity = start().get();
        AlertDialog dialog = click(activity, R.id.button_video_length);
        picker(dialog, R.id.npHour).setValue(1);
        picker(dialog, R.id.npMinute).setValue(0);
        picker(dialog, R.id.npSecond).setValue(30);
        Switch stop = (Switch) dialog.findViewById(R.id.lock_switch);
        assertEquals("Stop recording at video length", stop.getText().toString());
        assertTrue(stop.isChecked());
        // The stop switch starts checked. Turning it off is stored as false for
        // stopAfterVideoLength.
        stop.setChecked(false);
        ok(dialog);
        assertEquals(1, settings().getInt("videoLength_hh", 0));
        assertEquals(30, settings().getInt("videoLength_ss", 0));
        assertFalse(settings().getBoolean("stopAfterVideoLength", true));
        assertEquals("Video length: 01:00:30", text(activity, R.id.textview_video_length));
        // 3630 s of video at 30 fps is 108900 frames, 1 s apart: 108900 s is 30:15:00.
        assertEquals("Recording: 30:15:00", text(activity, R.id.textview_recording));
    }

    @Test
    public void qualityListsMatchingSizesAndOkSavesAndSetsIcon() {
        MainActivity activity = start().get();
        assertEquals(R.drawable.ic_menu_quality_1080, icon(activity, R.id.button_quality));
        AlertDialog dialog = click(activity, R.id.button_quality);
        // Highest and Lowest come first, followed by the named sizes.
        assertArrayEquals(new CharSequence[]{"Highest", "Lowest", "HD 1080P (1920x1080)", "HD 720P (1280x720)", "SD 480P (720x480)"},
                shadowOf(dialog).getItems());
        // Item 1 is Lowest, stored as QUALITY_TIME_LAPSE_LOW, and its icon here is the 480 one.
        // Item 3 later picks 720P.
        shadowOf(dialog).clickOnItem(1);
        ok(dialog);
        assertEquals(CamcorderProfile.QUALITY_TIME_LAPSE_LOW, settings().getInt("videoQuality", 0));
        assertEquals(R.drawable.ic_menu_quality_480, icon(activity, R.id.button_quality));
        dialog = click(activity, R.id.button_quality);
        shadowOf(dialog).clickOnItem(3);
        ok(dialog);
        assertEquals(R.drawable.ic_menu_quality_720, icon(activity, R.id.button_quality));
    }

    @Test
    public void qualityIconOfHighestAndLowestFollowsTheFirstAndLastListedSize() {
        // With only 176x144 and 3840x2160 listed, the saved Lowest shows the 2160 icon and Highest
        // shows the 144 icon, so the order of the list decides these two icons.
        parameters(0).set("video-size-values", "176x144,3840x2160");
        settings().edit().putInt("videoQuality", CamcorderProfile.QUALITY_TIME_LAPSE_LOW).commit();
        MainActivity activity = start().get();
        assertEquals(R.drawable.ic_menu_quality_2160, icon(activity, R.id.button_quality));
        AlertDialog dialog = click(activity, R.id.button_quality);
        shadowOf(dialog).clickOnItem(0);
        ok(dialog);
        assertEquals(R.drawable.ic_menu_quality_144, icon(activity, R.id.button_quality));
    }

    @Test
    public void focusModeOkSavesAppliesAndStartsAutofocus() {
        MainActivity activity = start().get();
        AlertDialog dialog = click(activity, R.id.button_focus_mode);
        assertArrayEquals(new CharSequence[]{"auto", "continuous-video", "macro"}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(2);
        ok(dialog);
        assertEquals("macro", settings().getString("focusMode", null));
        // The chosen mode is set on camera 0's parameters, and an autofocus run is requested right
        // away.
        assertEquals("macro", parameters(0).getFocusMode());
        assertTrue(shadowOf(camera(preview(activity))).hasRequestedAutoFocus());
    }

    @Test
    public void colourEffectOkSavesAndApplies() {
        MainActivity activity = start().get();
        AlertDialog dialog = click(activity, R.id.button_color_effekt);
        assertArrayEquals(new CharSequence[]{"none", "mono", "sepia"}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(1);
        ok(dialog);
        assertEquals("mono", settings().getString("colorEffect", null));
        assertEquals("mono", parameters(0).getColorEffect());
    }

    @Test
    public void whiteBalanceOkSavesAppliesAndLockShowsIcon() {
        MainActivity activity = start().get();
        AlertDialog dialog = click(activity, R.id.button_white_balance);
        assertArrayEquals(new CharSequence[]{"auto", "daylight", "cloudy-daylight"}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(2);
        ((Switch) dialog.findViewById(R.id.lock_switch)).setChecked(true);
        ok(dialog);
        // Both the mode and the lock are saved and applied. With the lock on, the button shows a
        // lock icon, and with it off the button has no image.
        assertEquals("cloudy-daylight", settings().getString("whiteBalanace", null));
        assertTrue(settings().getBoolean("autoWhiteBalanceLock", false));
        assertEquals("cloudy-daylight", parameters(0).getWhiteBalance());
        assertTrue(parameters(0).getAutoWhiteBalanceLock());
        assertEquals(R.drawable.ic_menu_lock, icon(activity, R.id.button_white_balance));

        dialog = click(activity, R.id.button_white_balance);
        ((Switch) dialog.findViewById(R.id.lock_switch)).setChecked(false);
        ok(dialog);
        assertFalse(parameters(0).getAutoWhiteBalanceLock());
        assertNull(((ImageButton) activity.findViewById(R.id.button_white_balance)).getDrawable());
    }

    @Test
    public void exposureCompensationOkSavesAppliesAndLockShowsIcon() {
        MainActivity activity = start().get();
        AlertDialog dialog = click(activity, R.id.button_exposure_compensation);
        NumberPicker values = picker(dialog.getWindow().getDecorView());
        // Values run from 2 down to -2, so index 2 means 0 and index 3 means -1.
        assertArrayEquals(new String[]{"2", "1", "0", "-1", "-2"}, values.getDisplayedValues());
        assertEquals(2, values.getValue());
        values.setValue(3);
        ((Switch) dialog.findViewById(R.id.lock_switch)).setChecked(true);
        ok(dialog);
        assertEquals(-1, settings().getInt("exposureCompensation", 0));
        assertTrue(settings().getBoolean("autoExposureLock", false));
        assertEquals(-1, parameters(0).getExposureCompensation());
        assertTrue(parameters(0).getAutoExposureLock());
        assertEquals(R.drawable.ic_menu_lock, icon(activity, R.id.button_exposure_compensation));
    }

    @Test
    public void flashTogglesTorchAndIconOnlyWithAFlash() {
        MainActivity activity = start().get();
        activity.findViewById(R.id.button_flash_mode).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters(0).getFlashMode());
        assertEquals(R.drawable.ic_menu_falsh_off, icon(activity, R.id.button_flash_mode));
        activity.findViewById(R.id.button_flash_mode).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters(0).getFlashMode());
        assertEquals(R.drawable.ic_menu_falsh_on, icon(activity, R.id.button_flash_mode));

        // Once the device reports no flash, a press leaves the flash mode off.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        activity.findViewById(R.id.button_flash_mode).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters(0).getFlashMode());
    }

    @Test
    public void captureRecordsWithTheChosenSettingsAndStopsOnSecondPressOrInfoEvent() throws Exception {
        // Interval 2 s + 50/100 s = 2.5 s, so the capture rate is 1 / 2.5 = 0.4 frames per second.
        // Playback is 24 fps at 720P.
        settings().edit().putInt("frameEverySeconds_ss", 2).putInt("frameEverySeconds_ms", 50).putInt("fps", 24)
                .putInt("videoQuality", CamcorderProfile.QUALITY_TIME_LAPSE_720P).commit();
        MainActivity activity = start().get();
        activity.findViewById(R.id.button_capture).performClick();
        MediaRecorder recorder = recorder(activity);
        RecorderShadow shadow = recorderShadow(activity);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertSame(camera(preview(activity)), shadow.getCamera());
        assertEquals(1280, shadow.getVideoWidth());
        assertEquals(24, shadow.getVideoFrameRate());
        // 60000 ms is the 60 s video length, which ends the recording because the stop switch is
        // on by default.
        assertEquals(60000, shadow.getMaxDuration());
        assertTrue(shadow.parameters.contains("time-lapse-fps=0.4"));
        // The start is landscape, so the orientation hint is 0.
        assertTrue(shadow.parameters.contains("video-param-rotation-angle-degrees=0"));
        // The name is Timelaps_ followed by 8 digits, an underscore and 6 digits, in the Timelaps
        // folder under Movies.
        assertTrue(shadow.getOutputPath(), shadow.getOutputPath().matches(".*/Movies/Timelaps/Timelaps_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(View.GONE, activity.findViewById(R.id.videoSettingsLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar1).getVisibility());
        assertEquals(R.drawable.ic_lockscreen_camera_activated, icon(activity, R.id.button_capture));

        // A second press stops and releases the recorder, drops the reference and brings the
        // settings panel back.
        activity.findViewById(R.id.button_capture).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        assertNull(recorder(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videoSettingsLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar1).getVisibility());
        assertEquals(R.drawable.ic_lockscreen_camera_normal, icon(activity, R.id.button_capture));

        activity.findViewById(R.id.button_capture).performClick();
        recorder = recorder(activity);
        // A max-duration event ends the recording just as a second press does.
        recorderShadow(activity).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertNull(recorder(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videoSettingsLayout).getVisibility());

        // Stopped before the first frame: the empty file is deleted and the screen is ready again.
        activity.findViewById(R.id.button_capture).performClick();
        shadow = recorderShadow(activity);
        File empty = new File(shadow.getOutputPath());
        assertTrue(empty.createNewFile());
        // Makes the next stop throw. The fragment must still release the recorder and remove the
        // empty file.
        shadow.noFrameYet = true;
        activity.findViewById(R.id.button_capture).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        assertFalse(empty.exists());
        assertEquals(View.GONE, activity.findViewById(R.id.button_play).getVisibility());
        assertEquals(R.drawable.ic_lockscreen_camera_normal, icon(activity, R.id.button_capture));
    }

    @Test
    public void recordingWithoutStopAfterLengthHasNoMaxDurationAndAZeroIntervalCapturesAThousandPerSecond() {
        settings().edit().putBoolean("stopAfterVideoLength", false).putInt("frameEverySeconds_ss", 0).commit();
        MainActivity activity = start().get();
        activity.findViewById(R.id.button_capture).performClick();
        // Without the stop switch, max duration is 0. A zero interval gives a rate of 1000.0, the
        // same as 1 / 0.001 s.
        assertEquals(0, recorderShadow(activity).getMaxDuration());
        assertTrue(recorderShadow(activity).parameters.contains("time-lapse-fps=1000.0"));
    }

    @Test
    public void selfTimerCountsDownThenRecordsAndCaptureOrPauseDuringCountdownCancels() throws Exception {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        AlertDialog dialog = click(activity, R.id.button_self_timer);
        NumberPicker seconds = picker(dialog.getWindow().getDecorView());
        // Index 0 shows Off and index n shows n seconds, up to 60.
        assertEquals("Off", seconds.getDisplayedValues()[0]);
        assertEquals("60", seconds.getDisplayedValues()[60]);
        seconds.setValue(1);
        ok(dialog);
        assertEquals(1, settings().getInt("selfTimer", 0));
        assertEquals("1", text(activity, R.id.text_view_self_timer));
        assertEquals(R.drawable.ic_menu_self_timer_on, icon(activity, R.id.button_self_timer));

        View capture = activity.findViewById(R.id.button_capture);
        capture.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.videoSettingsLayout).getVisibility());
        // A second press during the countdown cancels it. After waiting past the 1 s timer, no
        // recording exists and the panel is back.
        capture.performClick();
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertNull(recorder(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videoSettingsLayout).getVisibility());

        // From here the countdown runs at once on this thread, before the press returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        capture.performClick();
        // The countdown has already finished, but its result waits on the main looper until after
        // this pause, and it must not start a recording then.
        controller.pause();
        ShadowLooper.idleMainLooper();
        controller.resume();
        assertNull(recorder(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videoSettingsLayout).getVisibility());

        long pressed = System.nanoTime();
        // The final press is left alone, so the countdown runs to its end and recording starts.
        capture.performClick();
        ShadowLooper.idleMainLooper();
        // The recording starts only after the one-second countdown.
        assertTrue(System.nanoTime() - pressed >= 1000000000L);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorderShadow(activity).getState());
    }

    @Test
    public void zoomBarButtonsAndPinchKeepCameraAndBarInStepWithinRange() throws Exception {
        MainActivity activity = start().get();
        SeekBar bar = activity.findViewById(R.id.seekBar1);
        // The bar's max equals camera 0's top zoom level, 5.
        assertEquals(5, bar.getMax());
        bar.setProgress(3);
        assertEquals(3, parameters(0).getZoom());

        View plus = activity.findViewById(R.id.button_zoom_plus);
        // Holding plus for 1.2 s steps the zoom up from 3 but stops at 5, and the bar follows.
        press(plus, MotionEvent.ACTION_DOWN);
        Thread.sleep(1200);
        press(plus, MotionEvent.ACTION_UP);
        ShadowLooper.idleMainLooper();
        assertEquals(5, parameters(0).getZoom());
        assertEquals(5, bar.getProgress());

        View minus = activity.findViewById(R.id.button_zoom_minus);
        // A 0.3 s hold on minus steps once, from 5 to 4.
        press(minus, MotionEvent.ACTION_DOWN);
        Thread.sleep(300);
        press(minus, MotionEvent.ACTION_UP);
        ShadowLooper.idleMainLooper();
        assertEquals(4, parameters(0).getZoom());
        assertEquals(4, bar.getProgress());

        CameraPreview preview = preview(activity);
        // The fingers start 100 px apart and close to 50 and then 45, which lowers the zoom one
        // step to 3. Spreading them to 80 raises it back to 4.
        pinch(preview, MotionEvent.ACTION_DOWN, 0);
        pinch(preview, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100);
        pinch(preview, MotionEvent.ACTION_MOVE, 50);
        pinch(preview, MotionEvent.ACTION_MOVE, 45);
        ShadowLooper.idleMainLooper();
        assertEquals(3, parameters(0).getZoom());
        assertEquals(3, bar.getProgress());
        pinch(preview, MotionEvent.ACTION_MOVE, 80);
        ShadowLooper.idleMainLooper();
        assertEquals(4, parameters(0).getZoom());
        assertEquals(4, bar.getProgress());
    }

    /** A touch with two fingers the given distance apart (one finger for ACTION_DOWN). */
    private static void pinch(View view, int action, float distance) {
        // ACTION_DOWN carries one pointer, and every other action carries two.
        int count = action == MotionEvent.ACTION_DOWN ? 1 : 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // The pointers lie on y 100, at x 100 and x 100 + distance.
            coords[i].x = 100 + i * distance;
            coords[i].y = 100;
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void tapStartsOneAutofocusAtATime() {
        MainActivity activity = start().get();
        CameraPreview preview = preview(activity);
        Camera camera = camera(preview);
        press(preview, MotionEvent.ACTION_DOWN);
        press(preview, MotionEvent.ACTION_UP);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // While the first autofocus is pending, another tap does not replace its callback. Once it
        // reports, a tap starts a new run.
        Object running = ReflectionHelpers.getField(shadowOf(camera), "autoFocusCallback");
        press(preview, MotionEvent.ACTION_DOWN);
        press(preview, MotionEvent.ACTION_UP);
        assertSame(running, ReflectionHelpers.getField(shadowOf(camera), "autoFocusCallback"));
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        press(preview, MotionEvent.ACTION_DOWN);
        press(preview, MotionEvent.ACTION_UP);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    }

    @Test
    public void switchCameraOpensTheOtherWithSavedSettingsAppliedWhereListedAndZoomZero() {
        // Saved values that the front camera does not list fall back there to none and auto, while
        // the exposure lock still applies.
        settings().edit().putString("focusMode", "macro").putString("colorEffect", "sepia").putString("whiteBalanace", "daylight")
                .putBoolean("autoExposureLock", true).commit();
        MainActivity activity = start().get();
        assertEquals("sepia", parameters(0).getColorEffect());
        Camera back = camera(preview(activity));
        SeekBar bar = activity.findViewById(R.id.seekBar1);
        bar.setProgress(3);

        // The old camera is released, and the container again holds one preview, the new one.
        activity.findViewById(R.id.button_useOtherCamera).performClick();
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ((android.widget.FrameLayout) activity.findViewById(R.id.camera_preview)).getChildCount());
        // The new preview's surface has to be created before its camera starts previewing.
        StartTest.createSurface(activity);
        Camera front = camera(preview(activity));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front).isPreviewing());
        // Zoom restarts at 0, and the bar's max follows the front camera's range, 3.
        assertEquals(0, parameters(1).getZoom());
        assertEquals(0, bar.getProgress());
        assertEquals(3, bar.getMax());
        assertEquals("none", parameters(1).getColorEffect());
        assertEquals("auto", parameters(1).getWhiteBalance());
        assertTrue(parameters(1).getAutoExposureLock());
        // Falling back does not change the saved colour effect.
        assertEquals("sepia", settings().getString("colorEffect", null));
        // The front camera records with its own profile.
        ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_TIME_LAPSE_HIGH,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_TIME_LAPSE_HIGH, MediaRecorder.OutputFormat.MPEG_4,
                        MediaRecorder.VideoEncoder.H264, 1000000, 30, 352, 288, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2));
        activity.findViewById(R.id.button_capture).performClick();
        assertEquals(352, recorderShadow(activity).getVideoWidth());
        activity.findViewById(R.id.button_capture).performClick();

        // Switching back reopens camera 0 with the saved focus mode and white balance.
        activity.findViewById(R.id.button_useOtherCamera).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals("macro", parameters(0).getFocusMode());
        assertEquals("daylight", parameters(0).getWhiteBalance());
    }

    @Test
    public void switchCameraButtonIsInvisibleWithOneCamera() {
        // Leaves only camera 0, so there is nothing to switch to. The button keeps its space as
        // INVISIBLE.
        ShadowCamera.clearCameraInfo();
        StartTest.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "auto", "1280x720");
        MainActivity activity = start().get();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_useOtherCamera).getVisibility());
    }

    @Test
    public void screenOffCoversAndDimsAndATapRestores() {
        MainActivity activity = start().get();
        float brightness = activity.getWindow().getAttributes().screenBrightness;
        activity.findViewById(R.id.button_screen_off).performClick();
        View cover = activity.findViewById(R.id.coverScreenLayout);
        assertEquals(View.VISIBLE, cover.getVisibility());
        // Brightness 0 dims the screen behind the cover. A tap on the cover restores the earlier
        // value.
        assertEquals(0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        cover.performClick();
        assertEquals(View.GONE, cover.getVisibility());
        assertEquals(brightness, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void orientationGivesEveryCameraThePreviewRotationFromTheDisplayExceptWhileRecording() {
        MainActivity activity = start().get();
        Camera camera = camera(preview(activity));
        ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Each step sets the display rotation and sends an accelerometer reading whose x
        // alternates in sign. Rotations 270 and 180 give a preview rotation of 180, while 90 and 0
        // give 0.
        int[] rotations = {Surface.ROTATION_270, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_0};
        int[] expected = {180, 0, 180, 0};
        for (int i = 0; i < rotations.length; i++) {
            display.setRotation(rotations[i]);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{i % 2 == 0 ? 9.8f : -9.8f, 0, 0}).build());
            assertEquals(expected[i], shadowOf(camera).getDisplayOrientation());
        }

        // While recording, the orientation stays at 0 even though the display turns to 180.
        activity.findViewById(R.id.button_capture).performClick();
        display.setRotation(Surface.ROTATION_180);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{9.8f, 0, 0}).build());
        assertEquals(0, shadowOf(camera).getDisplayOrientation());

        // After recording stops, a new reading is handled again, and the camera opened by the
        // switch gets 180 from the current display.
        activity.findViewById(R.id.button_capture).performClick();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{-9.8f, 0, 0}).build());
        activity.findViewById(R.id.button_useOtherCamera).performClick();
        assertEquals(180, shadowOf(camera(preview(activity))).getDisplayOrientation());
    }

    @Test
    public void pauseStopsRecordingAndReleasesAndResumeReopensWithTheSavedFolder() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        Camera camera = camera(preview(activity));
        activity.findViewById(R.id.button_capture).performClick();
        RecorderShadow recording = recorderShadow(activity);

        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // One sensor listener is registered while resumed and none after the pause.
        assertEquals(1, shadowOf(sensors).getListeners().size());

        // Pause stops and releases the recorder and the camera, unregisters the sensor and resets
        // the capture icon.
        controller.pause();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recording.getState());
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertEquals(R.drawable.ic_lockscreen_camera_normal, icon(activity, R.id.button_capture));

        // A folder saved while paused is used by the next recording after resume.
        String folder = app.getExternalFilesDir(null).getAbsolutePath();
        settings().edit().putString("saveFolder", folder).commit();
        controller.resume();
        assertEquals(1, ((android.widget.FrameLayout) activity.findViewById(R.id.camera_preview)).getChildCount());
        StartTest.createSurface(activity);
        Camera reopened = camera(preview(activity));
        assertNotSame(camera, reopened);
        assertTrue(shadowOf(reopened).isPreviewing());
        assertEquals(1, shadowOf(sensors).getListeners().size());
        activity.findViewById(R.id.button_capture).performClick();
        assertTrue(recorderShadow(activity).getOutputPath().startsWith(folder + "/Timelaps_"));
    }

    @Test
    public void adIsLoadedAtStartAndPausedAndResumedWithTheFragment() {
        ActivityController<MainActivity> controller = start();
        android.widget.TextView ad = controller.get().findViewById(R.id.adView);
        // Here the ad view is a TextView, so loading, pausing, resuming and destroying show up as
        // its text and enabled state.
        assertEquals("Ad", ad.getText().toString());
        controller.pause();
        assertFalse(ad.isEnabled());
        controller.resume();
        assertTrue(ad.isEnabled());
        controller.pause().stop().destroy();
        assertEquals("", ad.getText().toString());
    }

    @Test
    public void firstStartPicks24WithoutThirtyElseTheLastListedRate() {
        // With 15, 24 and 25 listed and no 30, the first start stores 24.
        parameters(0).set("preview-frame-rate-values", "15,24,25");
        start();
        assertEquals(24, settings().getInt("fps", 0));

        // Clearing the settings makes the next start a first start again. With 15 and 20 listed,
        // it stores the last rate, 20.
        settings().edit().clear().commit();
        parameters(0).set("preview-frame-rate-values", "15,20");
        start();
        assertEquals(20, settings().getInt("fps", 0));
    }
}
