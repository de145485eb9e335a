/*
 * Drives a camera screen that records time-lapse video. It opens a Camera, shows it through a
 * CameraPreview, lets the user tune capture settings in dialogs and records with a MediaRecorder
 * whose capture rate comes from a chosen frame interval. Every setting is read from the
 * SharedPreferences file loadsettings in onCreateView and written back to the same keys by the
 * save methods, which also refresh the info texts derived from those values. The cached parameters
 * object is the one working copy of camera settings: each change edits it and pushes it whole with
 * setParameters. Recording runs startRecording, prepareVideoRecorder and stopRecording, with an
 * optional RefreshTask countdown first and a progress thread alongside; onPause releases recorder
 * and camera and onResume reopens them.
 */
package bratavia.timelaps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivityFragment extends Fragment {

    private final String TAG = "MainActivityFragment";
    /**
     * True from a successful MediaRecorder start until stopRecording. It decides start or stop on
     * the capture button, freezes rotation updates and tells onPause and the countdown whether a
     * recording is running.
     */
    private boolean isRecording = false;
    /**
     * Null before the camera permission is granted, after releaseCamera and during a camera
     * switch; getCameraInstance can also leave it null when no camera opens.
     */
    private Camera mCamera;
    /**
     * Surface view the camera draws into; it lives inside the preview frame layout and is rebuilt
     * by initPreview whenever it is null.
     */
    private CameraPreview mPreview;
    /**
     * Non-null only between prepareVideoRecorder and releaseMediaRecorder; releaseMediaRecorder
     * tests it to decide whether there is anything to free.
     */
    private MediaRecorder mMediaRecorder;
    private ImageButton captureButton;
    /**
     * Grid overlay flag, toggled by the grid button and passed to each new CameraPreview so a
     * rebuilt preview keeps it.
     */
    private boolean showGrid = false;
    /**
     * Zoom slider; null until createZoomControls runs, which is why refreshCameraParameters checks
     * it before touching it.
     */
    private SeekBar seekBar;
    /**
     * Frame layout that hosts mPreview; the preview view is added here and removed again on every
     * rebuild.
     */
    private FrameLayout preview;
    /**
     * Loop flags for the two auto-repeat zoom threads: each is set on ACTION_DOWN of its button
     * and cleared on ACTION_UP or ACTION_CANCEL, which ends that thread's loop.
     */
    private boolean keepZoomingMinus;
    private boolean keepZoomingPlus;
    private ImageButton whiteBalanceButton;
    private ImageButton flashButton;
    /**
     * White balance, color effect and focus mode hold Camera.Parameters constant strings; they are
     * persisted and reapplied only when the current camera lists them as supported.
     */
    private String whiteBalance;
    private String colorEffect;
    /**
     * Cached camera parameters. Dialogs, zoom and flash edit this object and push it whole with
     * setParameters, so it must be reloaded by refreshCameraParameters whenever mCamera is
     * replaced.
     */
    private Camera.Parameters parameters;
    private String focusMode;
    private RelativeLayout videoSettingsLayout;
    private ImageButton exposureCompensationButton;
    private TextView fps_tv;
    private TextView video_length_tv;
    private TextView recording_tv;
    private TextView speed_tv;
    private TextView frame_interval_tv;
    private ImageButton selfTimerButton;
    private TextView text_view_self_timer;
    /**
     * True while the self-timer countdown runs; the countdown loop stops when it turns false, and
     * while it is true the capture button cancels instead of starting.
     */
    private boolean selfTimerActive;
    private ImageButton videoQualityButton;
    private ImageButton explorerButton;
    private ImageButton playButton;
    /**
     * Dialog scratch values: a single-choice list writes here on each tap and only the OK button
     * copies the value into the real field, so Cancel leaves the setting as it was.
     */
    private String tempWhiteBalance;
    private String tempFocusMode;
    private String tempColorEffect;
    /**
     * Lock flags for auto white balance and auto exposure; persisted with their dialogs and
     * applied only where the camera reports lock support.
     */
    private boolean autoExposureLock;
    private boolean autoWhiteBalanceLock;
    private int tempVideoQuality;
    /**
     * Set while a tap-to-focus autoFocus call is pending, so further taps are ignored until its
     * callback clears it.
     */
    private boolean isInAutofocus = false;
    private AdView adView;
    private ProgressBar progressBar;
    /**
     * Current progress bar value from 0 to 1000; the progress thread loops until it reaches 1000.
     */
    private int progressStatus = 0;
    /**
     * Save folder for recordings; getOutputMediaFile may replace it in memory with the public
     * Movies folder, and onResume and a camera switch reload it from preferences.
     */
    private String folder;
    private ImageButton gridButton;
    private RelativeLayout coverLayout;
    /**
     * Window brightness stored when the screen-off cover is shown and restored when the cover is
     * tapped.
     */
    private float brightness;
    /**
     * Set by stopProgressBar to end the progress thread's loop on its next pass.
     */
    private boolean stopProgressBar;
    /**
     * When true, prepareVideoRecorder gives the recorder a maximum duration taken from the video
     * length.
     */
    private boolean stopAfterVideoLength;
    /**
     * True after a one-finger ACTION_DOWN and cleared when a second finger lands, so only a plain
     * tap triggers autofocus on ACTION_UP.
     */
    private boolean isSingleTouch;
    /**
     * Countdown task of the current self-timer run, kept so the capture button and onPause can
     * cancel it.
     */
    private RefreshTask task;
    /**
     * Calls updateCameraRotation on each sensor change; enabled in onCreateView and onResume,
     * disabled in onPause.
     */
    private OrientationEventListener mOrientationListener;
    /**
     * File of the running or last recording; stopRecording deletes it when the recorder stops
     * without a frame.
     */
    private File outputMediaFile;

    /**
     * Pinch state: mode becomes TWO_FINGERS_DRAG when a second finger lands more than 10 px from
     * the first and NONE when a finger lifts; only in that mode do moves change the zoom.
     */
    private final int NONE = 0;
    private final int TWO_FINGERS_DRAG = 2;
    private int mode = NONE;
    /**
     * Set once, on the first touch of the preview, to its top-left corner and its width and
     * height.
     */
    private PointF minXY;
    private PointF maxXY;
    /**
     * Finger spacing in pixels that the next zoom step is measured against; the pinch code
     * replaces it only when a move passes the 10 px dead band.
     */
    private float distBetweenFingers;

    //Settings
    private int rotation;
    /**
     * A CamcorderProfile time-lapse quality constant, default QUALITY_TIME_LAPSE_HIGH, handed to
     * CamcorderProfile.get for the current camera when recording.
     */
    private int videoQuality;
    /**
     * Target video length split into hours, minutes and seconds; getCalculatedVideoLength sums
     * them into seconds.
     */
    private int video_length_hour;
    private int video_length_minute;
    private int video_length_second;
    /**
     * Frame interval split into parts; getCalculatedFrameInterval sums them into seconds, with
     * fes_hundredth counting hundredths of a second.
     */
    private int fes_hour;
    private int fes_second;
    private int fes_hundredth;
    private int fes_minute;
    /**
     * Playback frame rate of the output; 0 means not chosen yet, in which case onCreateView picks
     * one from the camera's preview frame rates.
     */
    private int videoFPS;
    /**
     * Countdown length in seconds before recording, 0 to 60 from its dialog; 0 turns the countdown
     * off.
     */
    private int selfTimer;
    /**
     * Exposure compensation step, applied directly with setExposureCompensation; the dialog bounds
     * it to the camera's minimum and maximum.
     */
    private int exposureCompensation;
    /**
     * Zoom step from 0 up to the camera's getMaxZoom, shared by the slider, the repeat buttons and
     * the pinch gesture, and reset to 0 on a camera switch.
     */
    private int currentZoomLevel = 0;
    /**
     * Request codes that onRequestPermissionsResult tells apart: 42 for the camera and 43 for
     * storage.
     */
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 42;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 43;
    /**
     * Camera index passed to Camera.open; getCameraInstance changes it when it falls back to the
     * other camera, and the switch button toggles it between 0 and 1.
     */
    private int currentCameraId = 0;

    /**
     * Empty public constructor, as the framework needs one to recreate the fragment.
     */
    public MainActivityFragment() {
    }


    /**
     * Asks for at most one missing permission per call; after a grant the activity is recreated,
     * so this runs again and asks for the next one.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Camera and storage permissions are requested separately, with their own request codes.
        // Storage is asked only once the camera is granted, because a second request while one is
        // pending is answered at once as cancelled.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_CAMERA);
        } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * With camera hardware present, loads saved settings, sizes and wires every button, sets up
     * the info texts, progress bar and orientation listener, and opens the camera only if the
     * camera permission is already granted. Without camera hardware it shows a toast and ends the
     * process three seconds later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_main, container, false);

        // Check if this device has a camera
        if (checkCameraHardware(getActivity())) {

            // The banner is requested here; its measured height is later passed to the preview
            // along with the grid flag.
            adView = v.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            // First-run defaults: a frame every 1 s, a one-minute video, fps 0 (chosen from the
            // camera below), highest time-lapse quality, auto focus, no effect, auto white
            // balance, no self-timer, no locks and stop at the video length.
            SharedPreferences settings = getActivity().getSharedPreferences("loadsettings", Context.MODE_PRIVATE);
            fes_hour = settings.getInt("frameEverySeconds_hh",0);
            fes_minute = settings.getInt("frameEverySeconds_mi",0);
            fes_second = settings.getInt("frameEverySeconds_ss",1);
            fes_hundredth = settings.getInt("frameEverySeconds_ms",0);
            video_length_hour = settings.getInt("videoLength_hh", 0);
            video_length_minute = settings.getInt("videoLength_mi", 1);
            video_length_second = settings.getInt("videoLength_ss", 0);

            videoFPS = settings.getInt("fps", 0);
            videoQuality = settings.getInt("videoQuality", CamcorderProfile.QUALITY_TIME_LAPSE_HIGH);
            focusMode = settings.getString("focusMode", Camera.Parameters.FOCUS_MODE_AUTO);
            colorEffect = settings.getString("colorEffect", Camera.Parameters.EFFECT_NONE);
            // This key string must match the one saveWhiteBalance writes, letter for letter, or
            // the saved white balance is never read back.
            whiteBalance = settings.getString("whiteBalanace", Camera.Parameters.WHITE_BALANCE_AUTO);
            exposureCompensation = settings.getInt("exposureCompensation", 0);
            selfTimer = settings.getInt("selfTimer", 0);
            autoWhiteBalanceLock = settings.getBoolean("autoWhiteBalanceLock", false);
            autoExposureLock = settings.getBoolean("autoExposureLock", false);
            stopAfterVideoLength = settings.getBoolean("stopAfterVideoLength", true);
            // The default folder is the app-named subfolder of the public Movies directory; it is
            // created only when a recording starts.
            folder = settings.getString("saveFolder", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + getResources().getString(R.string.app_name));

            // Display width and height in pixels size every control below, so sizes follow the
            // screen in pixels rather than density.
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();

            // Regular buttons are a tenth of the display height; a 1920 px tall screen gives 192
            // px buttons.
            int sizeDivisor = 10;

            // Both helpers resize and wire their buttons; the screen-off helper also wires the
            // full-screen cover that undoes it.
            addSwitchCameraButton(v, height, sizeDivisor);
            addScreenOffHandling(v, height, sizeDivisor);

            //videoSettings
            videoSettingsLayout = v.findViewById(R.id.videoSettingsLayout);

            // Buttons in the video settings row pass true, so their side margins are half their
            // size instead of a quarter.
            ImageButton frameIntervalButton = v.findViewById(R.id.button_frame_intervall);
            resizeButtons(frameIntervalButton, height, sizeDivisor, true);
            frameIntervalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFrameIntervalDialog();
                }
            });

            ImageButton videoFPSButton = v.findViewById(R.id.button_video_frame_rate);
            resizeButtons(videoFPSButton, height, sizeDivisor, true);
            videoFPSButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFPSDialog();
                }
            });

            videoQualityButton = v.findViewById(R.id.button_quality);
            resizeButtons(videoQualityButton, height, sizeDivisor, true);
            videoQualityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    videoQualityDialog();
                }
            });

            ImageButton focusModeButton = v.findViewById(R.id.button_focus_mode);
            resizeButtons(focusModeButton, height, sizeDivisor);
            focusModeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    focusModeDialog();
                }
            });

            ImageButton colorEffectButton = v.findViewById(R.id.button_color_effekt);
            resizeButtons(colorEffectButton, height, sizeDivisor);
            colorEffectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    colorEffectDialog();
                }
            });

            ImageButton videoLengthButton = v.findViewById(R.id.button_video_length);
            resizeButtons(videoLengthButton, height, sizeDivisor, true);
            videoLengthButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showVideoLengthDialog();
                }
            });

            whiteBalanceButton = v.findViewById(R.id.button_white_balance);
            resizeButtons(whiteBalanceButton, height, sizeDivisor);
            whiteBalanceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showWhiteBalanceDialog();
                }
            });
            // The lock icon depends on the loaded autoWhiteBalanceLock, so it is set as soon as
            // the button exists.
            updateWhiteBalanceButton();

            flashButton = v.findViewById(R.id.button_flash_mode);
            resizeButtons(flashButton, height, sizeDivisor);
            flashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchFlashmode();
                }
            });

            gridButton = v.findViewById(R.id.button_grid);
            resizeButtons(gridButton, height, sizeDivisor);
            gridButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap flips the flag; the icon then shows the grid-off image while the
                    // grid is on, and the preview gets the new flag with the ad's measured height
                    // and is redrawn.
                    showGrid = !showGrid;
                    if (showGrid) {
                        gridButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_grid_off));
                        mPreview.setShowGrid(showGrid, adView.getMeasuredHeight());
                        mPreview.invalidate();
                    } else {
                        gridButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_grid));
                        mPreview.setShowGrid(showGrid, adView.getMeasuredHeight());
                        mPreview.invalidate();
                    }

                }
            });

            exposureCompensationButton = v.findViewById(R.id.button_exposure_compensation);
            resizeButtons(exposureCompensationButton, height, sizeDivisor);
            exposureCompensationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showExposureCompensationDialog();
                }
            });
            // Shows the lock icon right away if auto exposure lock was saved as on.
            updateExposureCompensationButton();

            explorerButton = v.findViewById(R.id.button_explorer);
            resizeButtons(explorerButton, height, sizeDivisor);
            explorerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), FileChooserActivity.class));
                }
            });


            selfTimerButton = v.findViewById(R.id.button_self_timer);
            resizeButtons(selfTimerButton, height, sizeDivisor);
            selfTimerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSelfTimerDialog();
                }
            });

            // Countdown digits are scaled from the display height: for 1920 px, text is 76.8 px
            // with 14 px top and 7 px right padding.
            text_view_self_timer = v.findViewById(R.id.text_view_self_timer);
            text_view_self_timer.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 25f);
            text_view_self_timer.setPadding(0, (int) (height / 130f), (int) (height / 260f), 0);
            text_view_self_timer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSelfTimerDialog();
                }
            });
            // Needs both the self-timer button and its text view, so it runs only after both are
            // found.
            updateSelfTimerImageButton();


            playButton = v.findViewById(R.id.button_play);
            resizeButtons(playButton, height, sizeDivisor);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finds the newest non-hidden file whose name ends in mp4 in the save folder,
                    // by last-modified time, and opens it in a video player. If the folder is
                    // missing, listFiles returns null and the loop throws; that lands in the catch
                    // and shows an error toast, as does the lack of any activity to play it.
                    File directory;
                    String path = null;
                    long biggestDate = 0;
                    try {
                        directory = new File(folder);
                        for (File file : directory.listFiles()) {
                            if (!file.isHidden() && file.getName().endsWith("mp4")) {
                                if (path == null) {
                                    biggestDate = file.lastModified();
                                    path = file.getPath();
                                } else {
                                    // biggestDate == 0 lets a later file replace a first match
                                    // whose lastModified is 0, which File reports when the time is
                                    // unknown.
                                    if (biggestDate == 0 || biggestDate < file.lastModified()) {
                                        biggestDate = file.lastModified();
                                        path = file.getPath();
                                    }
                                }
                            }
                        }
                        if (path != null) {
                            // setDataAndType sets the same file URI again together with the
                            // video/mp4 type, so the player is chosen by type.
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.fromFile(new File(path)));
                            intent.setDataAndType(Uri.fromFile(new File(path)), "video/mp4");
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
                    }


                }
            });

            // Info texts are sized from the width and filled from the settings loaded above.
            addInfoTextViews(v, width);

            // The bar is 55% of the display width, 594 px on a 1080 px wide screen, and stays
            // hidden until a recording starts.
            progressBar = v.findViewById(R.id.progressBar1);
            ViewGroup.LayoutParams layout_params = progressBar.getLayoutParams();
            layout_params.width = (int) (width / 100.0 * 55.0);
            progressBar.setLayoutParams(layout_params);
            progressBar.setVisibility(View.GONE);

            // A size divisor of 5 makes the capture button twice the size of the others: height/5.
            addCaptureButton(v, height, 5);

            // Runs after every control it touches has been found; it also hides the play button
            // when the folder holds no video.
            showSettingsButtons(View.VISIBLE, false);

            // Each orientation event calls updateCameraRotation, which only acts when the coarse
            // rotation changes and no recording runs.
            mOrientationListener = new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    updateCameraRotation();
                }
            };

            // Without an orientation sensor the listener stays off, so rotation is only computed
            // when the camera parameters are refreshed.
            if (mOrientationListener.canDetectOrientation()) {
                mOrientationListener.enable();
            } else {
                mOrientationListener.disable();
            }

            // Create an instance of Camera

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {


                // getCameraInstance may fall back to the other camera and change currentCameraId;
                // refreshCameraParameters then loads parameters and applies the saved settings to
                // whichever camera opened.
                mCamera = getCameraInstance(currentCameraId);
                refreshCameraParameters();

                // The frame layout must be known before initPreview adds the new preview to it,
                // and zoom controls need the parameters loaded above.
                preview = v.findViewById(R.id.camera_preview);
                initPreview();

                //zoom
                createZoomControls(v, width, height);

                // Runs after the camera is open because the icon for Highest and Lowest depends on
                // the camera's supported sizes.
                updateVideoQualityIcon(videoQuality);

                // First run only: fps 0 means nothing saved, so 30 is preferred, then 24,
                // otherwise the last rate the camera lists; a list of 15, 20 and 25 gives 25. An
                // empty list keeps 0, which is still saved, and saveFPS refreshes the texts that
                // depend on it.
                if (videoFPS == 0) {
                    List<Integer> frameRates = parameters.getSupportedPreviewFrameRates();
                    if (frameRates.contains(30)) {
                        videoFPS = 30;
                    } else if (frameRates.contains(24)) {
                        videoFPS = 24;
                    } else {
                        if (frameRates.size() != 0) {
                            videoFPS = frameRates.get(frameRates.size() - 1);
                        }
                    }

                    saveFPS(videoFPS);
                }
            }

        } else {
            // Without a camera a toast explains it and a background thread exits the process after
            // 3 s, so the toast is visible before the exit.
            Toast.makeText(getActivity(), "Timelapse only works with a camera.", Toast.LENGTH_LONG).show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                    } catch (Exception e) {
                        //do nothing
                    }
                    System.exit(0);
                }

            }).start();
        }
        // The inflated view is returned in both cases, so the layout still shows until the process
        // exits.
        return v;
    }

    /**
     * The exposure button shows a lock image only while auto exposure lock is on; otherwise its
     * image is cleared.
     */
    private void updateExposureCompensationButton() {
        if (autoExposureLock) {
            exposureCompensationButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_lock));
        } else {
            exposureCompensationButton.setImageDrawable(null);
        }
    }

    /**
     * Same pattern for the white balance lock.
     */
    private void updateWhiteBalanceButton() {
        if (autoWhiteBalanceLock) {
            whiteBalanceButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_lock));
        } else {
            whiteBalanceButton.setImageDrawable(null);
        }
    }

    /**
     * Off icon and empty text when selfTimer is 0; otherwise the on icon with the seconds as text,
     * such as 10.
     */
    private void updateSelfTimerImageButton() {

        if (selfTimer == 0) {
            selfTimerButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_self_timer_off));
            text_view_self_timer.setText("");
        } else {
            selfTimerButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_self_timer_on));
            text_view_self_timer.setText(String.valueOf(selfTimer));
        }
    }

    /**
     * Convenience form with quarter-size side margins.
     */
    private void resizeButtons(View button, double height, double sizeDivisor) {
        resizeButtons(button, height, sizeDivisor, false);
    }

    /**
     * Margins are set only when the layout params support them, and never for the capture button,
     * which keeps whatever margins its layout gives it.
     */
    private void resizeButtons(View button, double height, double sizeDivisor, boolean sideMarginsDouble) {
        // The size is height/sizeDivisor. Margins are a quarter of the size, or half on the left
        // and right when requested. Example: height 1920 and sizeDivisor 10 give 192 px, with 48
        // px or 96 px margins.
        ViewGroup.LayoutParams layout_params = button.getLayoutParams();
        layout_params.width = (int) (height / sizeDivisor);
        layout_params.height = (int) (height / sizeDivisor);

        if (button.getId() != R.id.button_capture) {
            if (layout_params instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) layout_params).setMargins((int) (height / sizeDivisor / (sideMarginsDouble ? 2 : 4)), (int) (height / sizeDivisor / 4),
                        (int) (height / sizeDivisor / (sideMarginsDouble ? 2 : 4)), (int) (height / sizeDivisor / 4));
            }
        }
        // Setting the params again makes the view lay out with the new size.
        button.setLayoutParams(layout_params);
    }

    /**
     * Loads the camera's parameters, reapplies every saved setting and pushes them in one
     * setParameters call. Focus mode, color effect and white balance are applied only when listed
     * as supported, so a value saved on one camera is skipped on another that lacks it. If
     * getParameters returns null the camera is opened again once. Needs a non-null mCamera.
     */
    private void refreshCameraParameters() {

        parameters = mCamera.getParameters();
        if (parameters == null) {
            mCamera = getCameraInstance(currentCameraId);
            parameters = mCamera.getParameters();
        }
        if(parameters.getSupportedFocusModes().contains(focusMode)){
        parameters.setFocusMode(focusMode);}
        if (parameters.getSupportedColorEffects().contains(colorEffect)) {
            parameters.setColorEffect(colorEffect);
        }
        if (parameters.getSupportedWhiteBalance().contains(whiteBalance)) {
            parameters.setWhiteBalance(whiteBalance);
        }

        // Exposure compensation is applied without a range check; its dialog only offers values
        // from the camera's own range.
        parameters.setExposureCompensation(exposureCompensation);
        // The zoom level is reapplied from the field. A camera switch resets it to 0 first, because
        // the new camera may allow a different maximum zoom.
        // The seek bar's range follows that maximum.
        parameters.setZoom(currentZoomLevel);
        // seekBar is null on the first call from onCreateView, because createZoomControls runs
        // later.
        if (seekBar != null) {
            seekBar.setProgress(currentZoomLevel);
            seekBar.setMax(parameters.getMaxZoom());
        }
        if (parameters.isAutoWhiteBalanceLockSupported()) {
            parameters.setAutoWhiteBalanceLock(autoWhiteBalanceLock);
        }
        if (parameters.isAutoExposureLockSupported()) {
            parameters.setAutoExposureLock(autoExposureLock);
        }
        // None of the settings above reach the camera before this call.
        mCamera.setParameters(parameters);

        updateCameraRotation();
        // A newly opened camera gets the current rotation too, even when the cached one has not
        // changed.
        mCamera.setDisplayOrientation(rotation);
    }

    /**
     * Reads the coarse rotation from getRotation and applies it as display orientation when it
     * changed. During a recording the cached value is kept, so rotation still equals what
     * prepareVideoRecorder passed to setOrientationHint.
     */
    private void updateCameraRotation() {
        int newRotation = getRotation();
        if (newRotation != rotation) {
            if (!isRecording) {
                rotation = newRotation;
                Log.d(TAG, "parameter rotation : " + rotation);
                // mCamera is null between releaseCamera and the next open, so the orientation is
                // only set when a camera exists.
                if(mCamera != null)
                mCamera.setDisplayOrientation(rotation);
            }
        }
    }

    /**
     * Wires the zoom slider and the two hold-to-repeat zoom buttons; it reads parameters, so it
     * must run after refreshCameraParameters. setProgress calls from zoomIn and zoomOut fire the
     * slider listener too, which reapplies the same level.
     */
    private void createZoomControls(View v, double width, double height) {
        seekBar = v.findViewById(R.id.seekBar1);

        // The slider spans half the display width, 540 px on a 1080 px wide screen.
        ViewGroup.LayoutParams layout_params = seekBar.getLayoutParams();
        layout_params.width = (int) (width / 100f * 50);
        seekBar.setLayoutParams(layout_params);
        seekBar.setMax(parameters.getMaxZoom());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentZoomLevel = progress;
                parameters.setZoom(currentZoomLevel);
                mCamera.setParameters(parameters);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Zoom buttons are height/12 wide and width/30 tall; on a 1080 by 1920 screen that is 160
        // by 36 px.
        ImageButton zoomOut = v.findViewById(R.id.button_zoom_minus);
        layout_params = zoomOut.getLayoutParams();
        layout_params.width = (int) (height / 12f);
        layout_params.height = (int) (width / 12f / 2.5);
        zoomOut.setLayoutParams(layout_params);
        zoomOut.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        keepZoomingMinus = true;
                        // Auto-repeat: one step right away, then a 500 ms pause, then one step
                        // every 100 ms until ACTION_UP clears the flag.
                        // ACTION_CANCEL clears it as well.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean first = true;
                                while (keepZoomingMinus) {
                                    // The level check stops the steps at 0 while the thread keeps
                                    // looping until the finger lifts.
                                    if (currentZoomLevel > 0) {
                                        zoomOut();
                                    }
                                    try {
                                        if (first) {
                                            Thread.sleep(500);
                                            first = false;
                                        } else {
                                            Thread.sleep(100);
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }).start();
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        keepZoomingMinus = false;
                        break;
                }
                // Returning false lets the button's own touch handling run as well.
                return false;
            }
        });

        ImageButton zoomIn = v.findViewById(R.id.button_zoom_plus);
        layout_params = zoomIn.getLayoutParams();
        layout_params.width = (int) (height / 12f);
        layout_params.height = (int) (width / 12f / 2.5);
        zoomIn.setLayoutParams(layout_params);
        zoomIn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        keepZoomingPlus = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean first = true;
                                while (keepZoomingPlus) {
                                    // The zoom-in loop mirrors zoom-out: it is bounded by this
                                    // camera's maximum zoom and runs until ACTION_UP.
                                    // ACTION_CANCEL ends it as well.
                                    if (currentZoomLevel < parameters.getMaxZoom()) {
                                        zoomIn();
                                    }
                                    try {
                                        if (first) {
                                            Thread.sleep(500);
                                            first = false;
                                        } else {
                                            Thread.sleep(100);
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }).start();
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        keepZoomingPlus = false;
                        break;
                }
                return false;
            }
        });
    }

    /**
     * The capture button has three roles: cancel a running countdown, start or stop a recording
     * when no countdown applies, or start the countdown when selfTimer is set and nothing is
     * recording.
     */
    private void addCaptureButton(View v, int height, int sizeDivisor) {
        captureButton = v.findViewById(R.id.button_capture);
        resizeButtons(captureButton, height, sizeDivisor);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selfTimerActive) {
                    if (task != null) {
                        // cancel(true) interrupts the countdown's sleep and the next line ends its
                        // loop; a cancelled AsyncTask gets onCancelled instead of onPostExecute,
                        // so no recording starts.
                        task.cancel(true);
                    }
                    selfTimerActive = false;
                    showSettingsButtons(View.VISIBLE, false);

                } else {
                    // A running recording is stopped at once, even with a self-timer set.
                    if (selfTimer == 0 || isRecording) {
                        if (isRecording) {
                            // stop recording and release camera
                            stopRecording();
                        } else {
                            // initialize video camera
                            startRecording();
                        }
                    } else {
                        // A new task each time, since an AsyncTask can be executed only once; it
                        // copies selfTimer when constructed.
                        task = new RefreshTask();
                        selfTimerActive = true;
                        task.execute();
                        // Passing true keeps the self-timer button and digits on screen for the
                        // countdown and removes their click listeners.
                        showSettingsButtons(View.GONE, true);
                    }
                }
            }
        });
    }

    /**
     * Clears the countdown flag, then prepares and starts the recorder, switches the capture icon,
     * hides settings and starts the progress bar. If preparation fails, releaseMediaRecorder runs;
     * it does nothing when prepareVideoRecorder already released and nulled the recorder.
     */
    private void startRecording() {
        selfTimerActive = false;
        if (prepareVideoRecorder()) {
            mMediaRecorder.start();

            captureButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_lockscreen_camera_activated));
            showSettingsButtons(View.GONE, false);
            // isRecording is set only after start, so a failed preparation leaves it false and the
            // next tap tries again.
            isRecording = true;
            showProgressBar();
        } else {
            releaseMediaRecorder();
        }
    }

    /**
     * Toggles between off and torch, so the light stays on while recording; the icon shows the
     * image for the other state. Devices without the flash feature are left untouched, and any
     * exception is caught and logged.
     */
    public void switchFlashmode() {
        try {

            if (getActivity().getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_CAMERA_FLASH)) {

                // Only off switches to torch; any other current mode, such as auto, switches to
                // off.
                if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_falsh_off));
                } else {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_falsh_on));
                }
                mCamera.setParameters(parameters);

            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception switchFlashmode()", e);
        }
    }

    /**
     * Dims the window rather than turning the screen off: the button stores the current
     * screenBrightness, sets it to 0 and shows a cover layout, and a tap on the cover hides it and
     * restores the stored value.
     */
    private void addScreenOffHandling(View v, int height, int sizeDivisor) {
        coverLayout = v.findViewById(R.id.coverScreenLayout);
        coverLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                coverLayout.setVisibility(View.GONE);
                WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
                layoutParams.screenBrightness = brightness;
                getActivity().getWindow().setAttributes(layoutParams);
            }
        });
        ImageButton screenOffButton = v.findViewById(R.id.button_screen_off);
        resizeButtons(screenOffButton, height, sizeDivisor);
        screenOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                coverLayout.setVisibility(View.VISIBLE);
                WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
                // The stored value may be -1, the window default meaning the system brightness,
                // and restoring it hands control back to the system.
                brightness = layoutParams.screenBrightness;
                layoutParams.screenBrightness = 0;
                getActivity().getWindow().setAttributes(layoutParams);
            }
        });
    }

    /**
     * Text size is width/50 px, 21 px on a 1080 px wide screen, and each text is filled from the
     * current settings.
     */
    private void addInfoTextViews(View v, double width) {
        double size = 50;

        frame_interval_tv = v.findViewById(R.id.textview_frame_intervall);
        frame_interval_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (width / size));

        video_length_tv = v.findViewById(R.id.textview_video_length);
        video_length_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (width / size));

        recording_tv = v.findViewById(R.id.textview_recording);
        recording_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (width / size));

        speed_tv = v.findViewById(R.id.textview_speed);
        speed_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (width / size));

        fps_tv = v.findViewById(R.id.textview_fps);
        fps_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (width / size));

        updateFrameIntervalTextView();
        updateVideoLengthTextView();
        updateRecordingTextView();
        updateSpeedTextView();
        updateFPSTextView();
    }

    /**
     * Stops the recorder, releases it and takes the camera back, then resets the UI. It is called
     * from the capture button, onPause and the recorder's info listener.
     */
    private void stopRecording() {
        // stop recording and release camera
        try {
            mMediaRecorder.stop();  // stop the recording
        } catch (RuntimeException e) {
            // stop throws when no frame has been captured yet; that file holds no video
            outputMediaFile.delete();
        }
        // releaseMediaRecorder already locks the camera; the lock call below runs after it as
        // well.
        releaseMediaRecorder(); // release the MediaRecorder object
        mCamera.lock();         // take camera access back from MediaRecorder
        // inform the user that recording has stopped
        captureButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_lockscreen_camera_normal));
        // isRecording turns false before the settings come back, so rotation updates resume.
        isRecording = false;
        stopProgressBar();
        showSettingsButtons(View.VISIBLE, false);

    }

    /**
     * Shows or hides all settings controls together. The play button appears only if the save
     * folder holds a non-hidden file ending in mp4; a missing folder makes listFiles return null
     * and the loop throw, which hides it. With isTimerStarted false the self-timer controls follow
     * vis and get fresh click listeners, undoing the null listeners the countdown set; with true
     * their visibility stays and their listeners are removed.
     */
    private void showSettingsButtons(int vis, boolean isTimerStarted) {
        explorerButton.setVisibility(vis);
        if (vis == View.VISIBLE) {
            try {
                boolean foundFiles = false;
                File dir = new File(folder);
                for (File file : dir.listFiles()) {
                    if (!file.isHidden() && file.getName().endsWith("mp4")) {
                        foundFiles = true;
                        break;
                    }
                }
                if (foundFiles) {
                    playButton.setVisibility(vis);
                } else {
                    playButton.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                playButton.setVisibility(View.GONE);
            }
        } else {
            playButton.setVisibility(vis);
        }
        videoSettingsLayout.setVisibility(vis);

        if (!isTimerStarted) {
            selfTimerButton.setVisibility(vis);
            text_view_self_timer.setVisibility(vis);
            selfTimerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSelfTimerDialog();
                }
            });
            text_view_self_timer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSelfTimerDialog();
                }
            });
        } else {
            selfTimerButton.setOnClickListener(null);
            text_view_self_timer.setOnClickListener(null);

        }
        updateSelfTimerImageButton();
    }

    /**
     * Shows the interval in seconds as a double, such as 1.5 s for 1 s and 50 hundredths.
     */
    private void updateFrameIntervalTextView() {
        frame_interval_tv.setText(getResources().getString(R.string.Dialog_Frame_Interval_Titel) + ": " + String.valueOf(getCalculatedFrameInterval()) + " s");
    }

    private void updateVideoLengthTextView() {
        video_length_tv.setText(getResources().getString(R.string.Dialog_Video_Length_Titel) + ": " + getVideoLengthAsText());

    }

    /**
     * Real time needed to fill the target video: length in seconds times fps gives the frame
     * count, times the interval gives seconds. A 60 s video at 30 fps with a 1 s interval is 1800
     * frames, shown as 00:30:00.
     */
    private void updateRecordingTextView() {
        double timeAsSeconds = getCalculatedVideoLength() * getCalculatedFrameInterval() * videoFPS;
        int hours = (int) (timeAsSeconds / 3600);
        int minutes = (int) ((timeAsSeconds % 3600) / 60);
        int seconds = (int) (timeAsSeconds % 60);

        recording_tv.setText(getResources().getString(R.string.Recording) + ": " + String.format("%02d:%02d:%02d", hours, minutes, seconds));
    }

    /**
     * The speed factor is the interval divided by one frame's playback time, so interval times
     * fps, truncated: 1 s at 30 fps gives 30x and 0.5 s at 25 fps gives 12x. With fps 0 the
     * divisor is infinite and the text shows 0x.
     */
    private void updateSpeedTextView() {
        Log.d(TAG, "" + (int) ((1 * getCalculatedFrameInterval()) / ((1 / (double) videoFPS))));
        speed_tv.setText(getResources().getString(R.string.factor) + ": " + (int) ((1 * getCalculatedFrameInterval()) / ((1 / (double) videoFPS))) + "x");
    }

    private void updateFPSTextView() {
        fps_tv.setText(getResources().getString(R.string.Dialog_FPS_Titel) + ": " + String.valueOf(videoFPS));
    }

    /**
     * Check if this device has a camera
     */
    private boolean checkCameraHardware(Context context) {
        // FEATURE_CAMERA is the back-facing camera feature, so a device with only a front camera
        // returns false here.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /**
     * A safe way to get an instance of the Camera object.
     */
    private Camera getCameraInstance(int cameraId) {
        // Tries the requested camera, then the other of ids 0 and 1, storing that id in
        // currentCameraId, then Camera.open() without an id, which opens the first back-facing
        // camera. Returns null if all three fail, or if that last call finds no back-facing
        // camera.
        Camera c = null;

        try {
            c = Camera.open(cameraId); // attempt to get a Camera instance
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
            try {
                if (cameraId == 0) {
                    currentCameraId = 1;
                    c = Camera.open(currentCameraId);
                } else {
                    currentCameraId = 0;
                    c = Camera.open(currentCameraId);
                }
            } catch (Exception e1) {
                // Camera is not available (in use or does not exist)
                try {
                    c = Camera.open(); // attempt to get a Camera instance
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Create a file for saving a video
     */
    private File getOutputMediaFile() {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(folder);

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // If the folder cannot be created, the public Movies folder is tried, and if that
            // cannot be created either, null is returned.
            if (!mediaStorageDir.mkdirs()) {
                mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                if (!mediaStorageDir.exists()) {
                    if (!mediaStorageDir.mkdirs()) {
                        Log.d(TAG, getResources().getString(R.string.failed_to_crate_directory));
                        return null;
                    }
                }
                // The fallback is kept only in memory; onResume and a camera switch read the saved
                // folder again.
                folder = mediaStorageDir.getAbsolutePath();
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name is Timelaps_ followed by the current time as yyyyMMdd_HHmmss and .mp4.
        return new File(folder + File.separator + "Timelaps_" + timeStamp + ".mp4");
    }

    /**
     * Order matters: a recording is stopped while camera and recorder still exist, the countdown
     * is cancelled so it cannot start a recording later, and the recorder is released before the
     * camera it uses.
     */
    @Override
    public void onPause() {
        if (isRecording) {
            stopRecording();
        }
        // A running countdown ends as the capture button cancels it, so it starts no recording.
        if (selfTimerActive) {
            task.cancel(true);
            selfTimerActive = false;
        }
        releaseMediaRecorder();       // if you are using MediaRecorder, release it first
        releaseCamera();              // release the camera immediately on pause event
        // The orientation listener is off while paused; onResume enables it again.
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
        adView.pause();
        super.onPause();
    }

    /**
     * reset and release free the recorder, and lock returns the camera to this process after
     * prepareVideoRecorder unlocked it. Does nothing when no recorder exists.
     */
    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();   // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
            mCamera.lock();           // lock camera for later use
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The preview callback and the surface callback are detached before release, so no
            // late frame or surface event reaches a released camera. mPreview is nulled so that
            // onResume builds a new one.
            // It is also taken out of camera_preview first.
            mCamera.setPreviewCallback(null);
            mPreview.getHolder().removeCallback(mPreview);
            preview.removeView(mPreview);
            mCamera.release();        // release the camera for other applications
            mCamera = null;
            mPreview = null;

        }
    }

    /**
     * The camera is reopened only if onPause released it; then the saved folder is reloaded, a
     * preview is built if needed and the settings controls are shown again, which also refreshes
     * the play button after new recordings.
     */
    @Override
    public void onResume() {
        if (checkCameraHardware(getActivity())) {
            mOrientationListener.enable();
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                if (mCamera == null) {
                    mCamera = getCameraInstance(currentCameraId);
                    refreshCameraParameters();

                    SharedPreferences settings = getActivity().getSharedPreferences("loadsettings", Context.MODE_PRIVATE);
                    // The folder is reread because getOutputMediaFile may have swapped it in
                    // memory.
                    folder = settings.getString("saveFolder", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + getResources().getString(R.string.app_name));
                }
                if (mPreview == null) {
                    initPreview();
                }
                adView.resume();
                showSettingsButtons(View.VISIBLE, false);
            }
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The ad view is set only on a device with a camera, so it is destroyed only if it was set.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Creates a preview for the current camera with a touch handler: a two-finger pinch steps the
     * zoom and a single tap starts autofocus. Needs mCamera, preview and adView to be set.
     */
    private void initPreview() {
        mPreview = new CameraPreview(getActivity(), mCamera, showGrid);
        // getMeasuredHeight gives 0 if the ad view has not been measured yet.
        mPreview.setShowGrid(showGrid, adView.getMeasuredHeight());

        mPreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // The bounds are taken once, on the first touch, when the preview already has
                    // its size.
                    if (minXY == null && maxXY == null) {
                        minXY = new PointF(0, 0);
                        maxXY = new PointF(mPreview.getWidth(), mPreview.getHeight());
                    }
                    // Masking strips the pointer index carried by ACTION_POINTER_DOWN and
                    // ACTION_POINTER_UP.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_MOVE: {
                            if (mode == TWO_FINGERS_DRAG) {
                                float currentDist = distBetweenFingers;
                                distBetweenFingers = spacing(event);

                                // 10 px dead band: with 300 px before and 285 px now, zoom goes
                                // out one step; 305 px does nothing and keeps 300 as reference, so
                                // slow movement adds up until it passes 10 px. At most one step
                                // per move event.
                                if (currentDist > distBetweenFingers + 10) {
                                    zoomOut();
                                } else if (currentDist < distBetweenFingers - 10) {
                                    zoomIn();
                                } else {
                                    //smaller changes than 10px will be ignored
                                    distBetweenFingers = currentDist;
                                }
                            }
                            break;
                        }
                        case MotionEvent.ACTION_POINTER_DOWN:
                            isSingleTouch = false;
                            distBetweenFingers = spacing(event);
                            // if distance is larger than some threshold count as drag
                            if (distBetweenFingers > 10f) {
                                mode = TWO_FINGERS_DRAG;
                            }
                            break;
                        // Lifting any finger ends the pinch; a new second finger starts a new one.
                        case MotionEvent.ACTION_POINTER_UP:
                            mode = NONE;
                            break;
                        case MotionEvent.ACTION_DOWN:
                            isSingleTouch = true;
                            break;
                        case MotionEvent.ACTION_UP:
                            // ACTION_DOWN sets isSingleTouch and ACTION_POINTER_DOWN clears it, so
                            // autofocus runs only when no second finger touched during the
                            // gesture.
                            if (isSingleTouch) {
                                if (isInAutofocus == false) {
                                    isInAutofocus = true;
                                    mCamera.autoFocus(new Camera.AutoFocusCallback() {
                                        public void onAutoFocus(boolean success, Camera camera) {
                                            isInAutofocus = false;
                                        }
                                    });
                                }
                            }
                            break;
                    }
                } catch (Exception e) {
                    // Any exception in the gesture handling is dropped and the next touch starts
                    // as single again.
                    isSingleTouch = true;
                }
                // Consuming every event keeps later MOVE and UP events coming to this listener.
                return true;
            }
        });

        // The preview is added to the same frame layout that a camera switch and releaseCamera
        // remove it from.
        preview.addView(mPreview);
    }

    /**
     * Picks the frame interval with four wheels: hours 0 to 24, minutes and seconds 0 to 59,
     * hundredths 0 to 99. OK stores the values, and saveFrameInterval persists them and refreshes
     * the three dependent texts; Cancel changes nothing. All zeros is accepted, and
     * prepareVideoRecorder then uses 0.001 s.
     */
    public void showFrameIntervalDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getResources().getString(R.string.Dialog_Frame_Interval_Titel));

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View pickerView = inflater.inflate(R.layout.frames_every_second_dialog, null);

        final NumberPicker npHours = pickerView.findViewById(R.id.npHour);
        // Blocking descendant focus keeps the wheel's text field from taking typed input, so
        // values come only from scrolling.
        npHours.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        npHours.setMaxValue(24);
        npHours.setMinValue(0);
        npHours.setValue(fes_hour);

        final NumberPicker npMinutes = pickerView.findViewById(R.id.npMinute);
        npMinutes.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        npMinutes.setMaxValue(59);
        npMinutes.setMinValue(0);
        npMinutes.setValue(fes_minute);

        final NumberPicker npSeconds = pickerView.findViewById(R.id.npSecond);
        npSeconds.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        npSeconds.setMaxValue(59);
        npSeconds.setMinValue(0);
        npSeconds.setValue(fes_second);

        final NumberPicker npHundrethOfASecond = pickerView.findViewById(R.id.npHundrethOfASecond);
        npHundrethOfASecond.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        npHundrethOfASecond.setMaxValue(99);
        npHundrethOfASecond.setMinValue(0);
        npHundrethOfASecond.setValue(fes_hundredth);


        alert.setView(pickerView);

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                fes_hour = npHours.getValue();
                fes_minute = npMinutes.getValue();
                fes_second = npSeconds.getValue();
                fes_hundredth = npHundrethOfASecond.getValue();

                saveFrameInterval(fes_hour,fes_minute,fes_second,fes_hundredth);
            }
        });

        alert.create();
        alert.show();

    }

    /**
     * Lists each supported white balance this code knows, in the camera's order, with the current
     * one preselected; unknown modes are left out, and a current mode missing from the list
     * preselects the first entry. The custom title holds a lock switch, hidden when the camera
     * cannot lock white balance. OK saves mode and lock, then applies each only if supported.
     */
    public void showWhiteBalanceDialog() {


        final List<String> whiteBalanceIdList = new ArrayList<String>();
        List<CharSequence> whiteBalanceValuesList = new ArrayList<CharSequence>();

        int index = 0;

        // The list comes from fresh parameters of the open camera, not from the cached object.
        List<String> supported = mCamera.getParameters().getSupportedWhiteBalance();

        for (int i = 0; i < supported.size(); i++) {

            switch (supported.get(i)) {
                case Camera.Parameters.WHITE_BALANCE_AUTO:
                    // Each case appends the id and its label at the same position, so the dialog
                    // index maps back through whiteBalanceIdList.
                    whiteBalanceIdList.add(Camera.Parameters.WHITE_BALANCE_AUTO);
                    whiteBalanceValuesList.add("auto");
                    if (whiteBalance.equals(whiteBalanceIdList.get(whiteBalanceIdList.size() - 1))) {
                        index = whiteBalanceIdList.size() - 1;
                    }
                    break;
                case Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT:
                    whiteBalanceIdList.add(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
                    whiteBalanceValuesList.add("cloudy-daylight");
                    if (whiteBalance.equals(whiteBalanceIdList.get(whiteBalanceIdList.size() - 1))) {
                        index = whiteBalanceIdList.size() - 1;
                    }
                    break;
                case Camera.Parameters.WHITE_BALANCE_DAYLIGHT:
                    whiteBalanceIdList.add(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
                    whiteBalanceValuesList.add("daylight");
                    if (whiteBalance.equals(whiteBalanceIdList.get(whiteBalanceIdList.size() - 1))) {
                        index = whiteBalanceIdList.size() - 1;
                    }
                    break;
                case Camera.Parameters.WHITE_BALANCE_FLUORESCENT:
                    whiteBalanceIdList.add(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
                    whiteBalanceValuesList.add("fluorescent");
                    if (whiteBalance.equals(whiteBalanceIdList.get(whiteBalanceIdList.size() - 1))) {
                        index = whiteBalanceIdList.size() - 1;
                    }
                    break;
                case Camera.Parameters.WHITE_BALANCE_INCANDESCENT:
                    whiteBalanceIdList.add(Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
                    whiteBalanceValuesList.add("incandescent");
                    if (whiteBalance.equals(whiteBalanceIdList.get(whiteBalanceIdList.size() - 1))) {
                        index = whiteBalanceIdList.size() - 1;
                    }
                    break;
                case Camera.Parameters.WHITE_BALANCE_TWILIGHT:
                    whiteBalanceIdList.add(Camera.Parameters.WHITE_BALANCE_TWILIGHT);
                    whiteBalanceValuesList.add("twilight");
                    if (whiteBalance.equals(whiteBalanceIdList.get(whiteBalanceIdList.size() - 1))) {
                        index = whiteBalanceIdList.size() - 1;
                    }
                    break;
                case Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT:
                    whiteBalanceIdList.add(Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT);
                    whiteBalanceValuesList.add("warm-fluorescent");
                    if (whiteBalance.equals(whiteBalanceIdList.get(whiteBalanceIdList.size() - 1))) {
                        index = whiteBalanceIdList.size() - 1;
                    }
                    break;
                case Camera.Parameters.WHITE_BALANCE_SHADE:
                    whiteBalanceIdList.add(Camera.Parameters.WHITE_BALANCE_SHADE);
                    whiteBalanceValuesList.add("shade");
                    if (whiteBalance.equals(whiteBalanceIdList.get(whiteBalanceIdList.size() - 1))) {
                        index = whiteBalanceIdList.size() - 1;
                    }
                    break;

            } ////////////////////end white balance switch
        } //////////////////////// end white balance for loop

        // Starts from the current mode, so OK without a tap keeps it.
        tempWhiteBalance = whiteBalance;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getLayoutInflater(null).inflate(R.layout.custom_titel, null);
        TextView textview = view.findViewById(R.id.textview_titel);
        textview.setText(R.string.Dialog_White_Balance_Titel);

        final Switch lock_switch = view.findViewById(R.id.lock_switch);
        lock_switch.setChecked(autoWhiteBalanceLock);

        if (!parameters.isAutoWhiteBalanceLockSupported()) {
            lock_switch.setVisibility(View.GONE);
        }

        builder.setSingleChoiceItems(whiteBalanceValuesList.toArray(new CharSequence[whiteBalanceValuesList.size()]), index, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tempWhiteBalance = whiteBalanceIdList.get(which);
                    }
                }
        )
                .setCustomTitle(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        whiteBalance = tempWhiteBalance;
                        autoWhiteBalanceLock = lock_switch.isChecked();
                        Log.d(TAG, "parameter whiteBalance set to : " + whiteBalance);
                        saveWhiteBalance(whiteBalance, autoWhiteBalanceLock);

                        if (parameters.getSupportedWhiteBalance().contains(whiteBalance)) {
                            parameters.setWhiteBalance(whiteBalance);
                        }
                        if (parameters.isAutoWhiteBalanceLockSupported()) {
                            parameters.setAutoWhiteBalanceLock(autoWhiteBalanceLock);
                        }
                        mCamera.setParameters(parameters);
                        updateWhiteBalanceButton();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.create();
        builder.show();
    }

    /**
     * Sets the target video length with hour, minute and second wheels. The title's switch is
     * relabelled with R.string.continue_recording and both shows and sets stopAfterVideoLength. OK
     * stores all four values; saveVideoLength persists them and refreshes the dependent texts.
     */
    public void showVideoLengthDialog() {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View pickerView = inflater.inflate(R.layout.video_length_dialog, null);

        final NumberPicker npHours = pickerView.findViewById(R.id.npHour);
        npHours.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        npHours.setMaxValue(24);
        npHours.setMinValue(0);
        npHours.setValue(video_length_hour);

        final NumberPicker npMinutes = pickerView.findViewById(R.id.npMinute);
        npMinutes.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        npMinutes.setMaxValue(59);
        npMinutes.setMinValue(0);
        npMinutes.setValue(video_length_minute);

        final NumberPicker npSeconds = pickerView.findViewById(R.id.npSecond);
        npSeconds.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        npSeconds.setMaxValue(59);
        npSeconds.setMinValue(0);
        npSeconds.setValue(video_length_second);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getLayoutInflater(null).inflate(R.layout.custom_titel, null);
        TextView textview = view.findViewById(R.id.textview_titel);
        textview.setText(getResources().getString(R.string.Dialog_Video_Length_Titel));

        final Switch lock_switch = view.findViewById(R.id.lock_switch);
        lock_switch.setText(R.string.continue_recording);
        lock_switch.setChecked(stopAfterVideoLength);

        builder.setCustomTitle(view);
        builder.setView(pickerView);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                video_length_hour = npHours.getValue();
                video_length_minute = npMinutes.getValue();
                video_length_second = npSeconds.getValue();
                stopAfterVideoLength = lock_switch.isChecked();

                saveVideoLength(video_length_hour, video_length_minute, video_length_second, stopAfterVideoLength);
            }
        });
        builder.create();
        builder.show();
    }

    private void addDoublePoint(LinearLayout ll) {
        TextView tvdp = new TextView(getActivity());
        tvdp.setText(":");
        ll.addView(tvdp);
    }

    /**
     * Builds picker entries from the camera's maximum exposure compensation down to its minimum,
     * so index 0 is the maximum. Max 2 and min -2 give 2, 1, 0, -1, -2, and a saved 0 preselects
     * index 2; a saved value outside the range leaves index 0. OK parses the shown text back to
     * the step, applies it with the lock where supported, saves and updates the lock icon.
     */
    public void showExposureCompensationDialog() {
        LinearLayout ll = new LinearLayout(getActivity());
        ll.setLayoutParams(new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ll.setGravity(Gravity.CENTER);
        ll.setPadding(2, 2, 2, 2);

        final NumberPicker npExpComp = new NumberPicker(getActivity());
        npExpComp.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);


        List<String> valuesList = new ArrayList<String>();
        for (int i = mCamera.getParameters().getMaxExposureCompensation(); i >= mCamera.getParameters().getMinExposureCompensation(); i--) {
            valuesList.add(String.valueOf(i));
        }

        final String valuesArray[] = new String[valuesList.size()];
        valuesList.toArray(valuesArray);

        npExpComp.setMinValue(0);
        npExpComp.setMaxValue(valuesArray.length - 1);
        npExpComp.setDisplayedValues(valuesArray);
        npExpComp.setValue(0);
        for (int i = 0; i < valuesArray.length; i++) {
            if (valuesArray[i].equals(String.valueOf(exposureCompensation))) {
                npExpComp.setValue(i);
            }
        }
        // Without wrapping, scrolling stops at both ends.
        npExpComp.setWrapSelectorWheel(false);

        ll.addView(npExpComp);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getLayoutInflater(null).inflate(R.layout.custom_titel, null);
        TextView textview = view.findViewById(R.id.textview_titel);
        textview.setText(R.string.Dialog_Exposur_Compensation_Titel);

        final Switch lock_switch = view.findViewById(R.id.lock_switch);
        lock_switch.setChecked(autoExposureLock);

        if (!parameters.isAutoExposureLockSupported()) {
            lock_switch.setVisibility(View.GONE);
        }

        builder.setCustomTitle(view);
        builder.setView(ll);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                exposureCompensation = Integer.parseInt(valuesArray[npExpComp.getValue()]);
                autoExposureLock = lock_switch.isChecked();
                parameters.setExposureCompensation(exposureCompensation);
                if (parameters.isAutoExposureLockSupported()) {
                    parameters.setAutoExposureLock(autoExposureLock);
                }
                mCamera.setParameters(parameters);
                saveExposureCompensation(exposureCompensation, autoExposureLock);
                updateExposureCompensationButton();
            }
        });


        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.create();
        builder.show();
    }

    /**
     * Only 24 and 30 are offered; a current rate that is neither, such as 25 picked from the
     * camera, preselects 24. OK saves the choice, which refreshes the fps, recording and speed
     * texts.
     */
    private void showFPSDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getResources().getString(R.string.Dialog_FPS_Titel));


        LinearLayout ll = new LinearLayout(getActivity());
        ll.setLayoutParams(new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ll.setGravity(Gravity.CENTER);
        ll.setPadding(2, 2, 2, 2);

        final NumberPicker npFPS = new NumberPicker(getActivity());
        npFPS.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        final String videoFPSArray[] = new String[]{"24", "30"};

        npFPS.setMinValue(0);
        npFPS.setMaxValue(videoFPSArray.length - 1);
        npFPS.setDisplayedValues(videoFPSArray);
        npFPS.setValue(0);
        for (int i = 0; i < videoFPSArray.length; i++) {
            if (videoFPSArray[i].equals(String.valueOf(videoFPS))) {
                npFPS.setValue(i);
            }
        }
        npFPS.setWrapSelectorWheel(false);

        ll.addView(npFPS);

        alert.setView(ll);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                videoFPS = Integer.parseInt(videoFPSArray[npFPS.getValue()]);
                saveFPS(videoFPS);
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //nothing : )
            }
        });

        alert.create();
        alert.show();
    }

    /**
     * OK saves the choice and updates the icon and digits; the timer takes effect at the next
     * capture tap.
     */
    public void showSelfTimerDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getResources().getString(R.string.Dialog_Self_Timer_Titel));

        LinearLayout ll = new LinearLayout(getActivity());
        ll.setLayoutParams(new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ll.setGravity(Gravity.CENTER);
        ll.setPadding(2, 2, 2, 2);

        final NumberPicker np = new NumberPicker(getActivity());
        // not open keyboard on start
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Entry i shows i seconds and entry 0 shows Off, so the wheel index equals the timer
        // value: 5 preselects index 5.
        final String selfTimerArray[] = new String[61];
        selfTimerArray[0] = "Off";
        for (int i = 1; i <= 60; i++) {
            selfTimerArray[i] = String.valueOf(i);
        }

        np.setMinValue(0);
        np.setMaxValue(selfTimerArray.length - 1);
        np.setDisplayedValues(selfTimerArray);
        np.setValue(0);
        if (selfTimer != 0) {
            for (int i = 0; i < selfTimerArray.length; i++) {
                if (selfTimerArray[i].equals(String.valueOf(selfTimer))) {
                    np.setValue(i);
                }
            }
        }
        np.setWrapSelectorWheel(false);

        ll.addView(np);

        alert.setView(ll);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Index 0 is mapped to 0 directly because its text is not a number.
                if (np.getValue() == 0) {
                    selfTimer = 0;
                } else {
                    selfTimer = Integer.parseInt(selfTimerArray[np.getValue()]);
                }
                saveSelfTimer(selfTimer);
                updateSelfTimerImageButton();
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        alert.create();
        alert.show();
    }

    /**
     * Always offers Highest and Lowest, then one time-lapse quality for each camera size that
     * matches one of seven known resolutions. Supported video sizes are used, or preview sizes
     * when the camera returns null for them. The current quality is preselected; OK saves it and
     * updates the icon.
     */
    @SuppressLint("InlinedApi")
    public void videoQualityDialog() {

        List<Camera.Size> sizes = mCamera.getParameters().getSupportedVideoSizes();
        if (sizes == null) {
            sizes = mCamera.getParameters().getSupportedPreviewSizes();
        }
        final List<Integer> qualityIdList = new ArrayList<Integer>();
        List<CharSequence> qualityValuesList = new ArrayList<CharSequence>();

        int index = 0;
        qualityIdList.add(CamcorderProfile.QUALITY_TIME_LAPSE_HIGH);
        qualityValuesList.add("Highest");
        if (videoQuality == CamcorderProfile.QUALITY_TIME_LAPSE_HIGH) {
            index = qualityIdList.size() - 1;
        }

        qualityIdList.add(CamcorderProfile.QUALITY_TIME_LAPSE_LOW);
        qualityValuesList.add("Lowest");
        if (videoQuality == CamcorderProfile.QUALITY_TIME_LAPSE_LOW) {
            index = qualityIdList.size() - 1;
        }

        for (int i = 0; i < sizes.size(); i++) {

            // Sizes are matched by their exact width x height text; any other size adds no entry.
            String value = sizes.get(i).width + "x" + sizes.get(i).height;
            switch (value) {
                case "3840x2160":
                    qualityIdList.add(CamcorderProfile.QUALITY_TIME_LAPSE_2160P);
                    qualityValuesList.add("HD 2160P (3840x2160)");
                    if (videoQuality == CamcorderProfile.QUALITY_TIME_LAPSE_2160P) {
                        index = qualityIdList.size() - 1;
                    }
                    break;
                case "1920x1080":
                    qualityIdList.add(CamcorderProfile.QUALITY_TIME_LAPSE_1080P);
                    qualityValuesList.add("HD 1080P (1920x1080)");
                    if (videoQuality == CamcorderProfile.QUALITY_TIME_LAPSE_1080P) {
                        index = qualityIdList.size() - 1;
                    }
                    break;
                case "1280x720":
                    qualityIdList.add(CamcorderProfile.QUALITY_TIME_LAPSE_720P);
                    qualityValuesList.add("HD 720P (1280x720)");
                    if (videoQuality == CamcorderProfile.QUALITY_TIME_LAPSE_720P) {
                        index = qualityIdList.size() - 1;
                    }
                    break;
                case "720x480":
                    qualityIdList.add(CamcorderProfile.QUALITY_TIME_LAPSE_480P);
                    qualityValuesList.add("SD 480P (720x480)");
                    if (videoQuality == CamcorderProfile.QUALITY_TIME_LAPSE_480P) {
                        index = qualityIdList.size() - 1;
                    }
                    break;
                case "352x288":
                    qualityIdList.add(CamcorderProfile.QUALITY_TIME_LAPSE_CIF);
                    qualityValuesList.add("CIF (352x288)");
                    if (videoQuality == CamcorderProfile.QUALITY_TIME_LAPSE_CIF) {
                        index = qualityIdList.size() - 1;
                    }
                    break;
                case "320x240":
                    qualityIdList.add(CamcorderProfile.QUALITY_TIME_LAPSE_QVGA);
                    qualityValuesList.add("QVGA (320x240)");
                    if (videoQuality == CamcorderProfile.QUALITY_TIME_LAPSE_QVGA) {
                        index = qualityIdList.size() - 1;
                    }
                    break;
                case "176x144":
                    qualityIdList.add(CamcorderProfile.QUALITY_TIME_LAPSE_QCIF);
                    qualityValuesList.add("QCIF (176x144)");
                    if (videoQuality == CamcorderProfile.QUALITY_TIME_LAPSE_QCIF) {
                        index = qualityIdList.size() - 1;
                    }
                    break;
            }
        }

        tempVideoQuality = videoQuality;

        // Creating and Building the Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The chosen index maps back through qualityIdList, which is built in the same order as
        // the labels.
        builder.setTitle(R.string.Dialog_Quality_Titel)
                .setSingleChoiceItems(qualityValuesList.toArray(new CharSequence[qualityValuesList.size()]), index, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tempVideoQuality = qualityIdList.get(which);
                    }
                })
                        // Set the action buttons
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        videoQuality = tempVideoQuality;
                        Log.d(TAG, "parameter videoQuality set to : " + videoQuality);
                        saveVideoQuality(videoQuality);
                        updateVideoQualityIcon(videoQuality);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.create();
        builder.show();
    }

    /**
     * Chooses the quality button icon. Highest and Lowest are first resolved to a concrete
     * resolution: Lowest takes the last size the camera lists and Highest the first, each matched
     * against the known resolutions; sizes starting with 1920x1080 show the 1080 icon for Highest.
     * Any other value is used as it is, and anything unmatched shows the 1080 icon.
     */
    @SuppressLint("InlinedApi")
    private void updateVideoQualityIcon(int videoQuality) {

        // The known resolutions are numbered from 0 (2160p) to 6 (144p); -1 is none of them.
        int resolutionIndex = -1;
        int videoQualityToTake = 0;

        if (videoQuality == CamcorderProfile.QUALITY_TIME_LAPSE_LOW) {
            List<Camera.Size> sizes = mCamera.getParameters().getSupportedVideoSizes();
            if (sizes == null) {
                sizes = mCamera.getParameters().getSupportedPreviewSizes();
            }

            switch (sizes.get(sizes.size() - 1).width + "x" + sizes.get(sizes.size() - 1).height) {
                case "3840x2160":
                    resolutionIndex = 0;
                    break;
                case "1920x1080":
                    resolutionIndex = 1;
                    break;
                case "1280x720":
                    resolutionIndex = 2;
                    break;
                case "720x480":
                    resolutionIndex = 3;
                    break;
                case "352x288":
                    resolutionIndex = 4;
                    break;
                case "320x240":
                    resolutionIndex = 5;
                    break;
                case "176x144":
                    resolutionIndex = 6;
                    break;
            }

            // A size outside the seven known ones leaves resolutionIndex at -1 and
            // videoQualityToTake at 0, which falls to the default icon.
            switch (resolutionIndex) {
                case 0:
                    videoQualityToTake = CamcorderProfile.QUALITY_TIME_LAPSE_2160P;

                    break;
                case 1:
                    videoQualityToTake = CamcorderProfile.QUALITY_TIME_LAPSE_1080P;

                    break;
                case 2:
                    videoQualityToTake = CamcorderProfile.QUALITY_TIME_LAPSE_720P;

                    break;
                case 3:
                    videoQualityToTake = CamcorderProfile.QUALITY_TIME_LAPSE_480P;

                    break;
                case 4:
                    videoQualityToTake = CamcorderProfile.QUALITY_TIME_LAPSE_CIF;

                    break;
                case 5:
                    videoQualityToTake = CamcorderProfile.QUALITY_TIME_LAPSE_QVGA;

                    break;
                case 6:
                    videoQualityToTake = CamcorderProfile.QUALITY_TIME_LAPSE_QCIF;

                    break;
            }
        } else if (videoQuality == CamcorderProfile.QUALITY_TIME_LAPSE_HIGH) {
            List<Camera.Size> sizes = mCamera.getParameters().getSupportedVideoSizes();
            if (sizes == null) {
                sizes = mCamera.getParameters().getSupportedPreviewSizes();
            }

            switch (sizes.get(0).width + "x" + sizes.get(0).height) {
                case "3840x2160":
                    videoQualityToTake = CamcorderProfile.QUALITY_TIME_LAPSE_2160P;

                    break;
                case "1920x1080":
                    videoQualityToTake = CamcorderProfile.QUALITY_TIME_LAPSE_1080P;

                    break;
                case "1280x720":
                    videoQualityToTake = CamcorderProfile.QUALITY_TIME_LAPSE_720P;

                    break;
                case "720x480":
                    videoQualityToTake = CamcorderProfile.QUALITY_TIME_LAPSE_480P;

                    break;
                case "352x288":
                    videoQualityToTake = CamcorderProfile.QUALITY_TIME_LAPSE_CIF;

                    break;
                case "320x240":
                    videoQualityToTake = CamcorderProfile.QUALITY_TIME_LAPSE_QVGA;

                    break;
                case "176x144":
                    videoQualityToTake = CamcorderProfile.QUALITY_TIME_LAPSE_QCIF;

                    break;
            }
        } else {
            videoQualityToTake = videoQuality;
        }


        switch (videoQualityToTake) {
            case CamcorderProfile.QUALITY_TIME_LAPSE_2160P: {
                videoQualityButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_quality_2160));
                break;
            }
            case CamcorderProfile.QUALITY_TIME_LAPSE_1080P: {
                videoQualityButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_quality_1080));
                break;
            }
            case CamcorderProfile.QUALITY_TIME_LAPSE_720P: {
                videoQualityButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_quality_720));
                break;
            }
            case CamcorderProfile.QUALITY_TIME_LAPSE_480P: {
                videoQualityButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_quality_480));
                break;
            }
            case CamcorderProfile.QUALITY_TIME_LAPSE_CIF: {
                videoQualityButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_quality_288));
                break;
            }
            case CamcorderProfile.QUALITY_TIME_LAPSE_QVGA: {
                videoQualityButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_quality_240));
                break;
            }
            case CamcorderProfile.QUALITY_TIME_LAPSE_QCIF: {
                videoQualityButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_quality_144));
                break;
            }
            default: {
                videoQualityButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_quality_1080));
            }
        }
    }


    /**
     * Reads the supported list from the cached parameters; modes outside the known set are not
     * offered. OK saves the mode, applies it if supported and starts an autoFocus with an empty
     * callback.
     */
    public void focusModeDialog() {

        List<String> supported = parameters.getSupportedFocusModes();

        final List<String> focusModeIdList = new ArrayList<String>();
        List<CharSequence> focusModeValuesList = new ArrayList<CharSequence>();

        int index = 0;

        // auto is always offered, the other modes only when the camera supports them
        focusModeIdList.add(Camera.Parameters.FOCUS_MODE_AUTO);
        focusModeValuesList.add("auto");
        if (focusMode.equals(focusModeIdList.get(focusModeIdList.size() - 1))) {
            index = focusModeIdList.size() - 1;
        }

        for (int i = 0; i < supported.size(); i++) {
            switch (supported.get(i)) {
                // auto was added first already, so its supported entry is skipped to avoid listing
                // it twice.
                case Camera.Parameters.FOCUS_MODE_AUTO:
                    break;
                case Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE:
                    focusModeIdList.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    focusModeValuesList.add("continuous-picture");
                    if (focusMode.equals(focusModeIdList.get(focusModeIdList.size() - 1))) {
                        index = focusModeIdList.size() - 1;
                    }
                    break;
                case Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO:
                    focusModeIdList.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    focusModeValuesList.add("continuous-video");
                    if (focusMode.equals(focusModeIdList.get(focusModeIdList.size() - 1))) {
                        index = focusModeIdList.size() - 1;
                    }
                    break;
                case Camera.Parameters.FOCUS_MODE_EDOF:
                    focusModeIdList.add(Camera.Parameters.FOCUS_MODE_EDOF);
                    focusModeValuesList.add("edof");
                    if (focusMode.equals(focusModeIdList.get(focusModeIdList.size() - 1))) {
                        index = focusModeIdList.size() - 1;
                    }
                    break;
                case Camera.Parameters.FOCUS_MODE_FIXED:
                    focusModeIdList.add(Camera.Parameters.FOCUS_MODE_FIXED);
                    focusModeValuesList.add("fixed");
                    if (focusMode.equals(focusModeIdList.get(focusModeIdList.size() - 1))) {
                        index = focusModeIdList.size() - 1;
                    }
                    break;
                case Camera.Parameters.FOCUS_MODE_INFINITY:
                    focusModeIdList.add(Camera.Parameters.FOCUS_MODE_INFINITY);
                    focusModeValuesList.add("infinity");
                    if (focusMode.equals(focusModeIdList.get(focusModeIdList.size() - 1))) {
                        index = focusModeIdList.size() - 1;
                    }
                    break;
                case Camera.Parameters.FOCUS_MODE_MACRO:
                    focusModeIdList.add(Camera.Parameters.FOCUS_MODE_MACRO);
                    focusModeValuesList.add("macro");
                    if (focusMode.equals(focusModeIdList.get(focusModeIdList.size() - 1))) {
                        index = focusModeIdList.size() - 1;
                    }
                    break;
                default:
                    //nothing
                    break;
            }
        }//end for

        // Creating and Building the Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Starts from the current mode, so OK without a tap keeps it.
        tempFocusMode = focusMode;
        builder.setTitle(R.string.Dialog_FocusMode_Titel)
                .setSingleChoiceItems(focusModeValuesList.toArray(new CharSequence[focusModeValuesList.size()]), index, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tempFocusMode = focusModeIdList.get(which);
                    }
                })
                        // Set the action buttons
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        focusMode = tempFocusMode;

                        Log.d(TAG, "parameter focusMode set to : " + focusMode);
                        saveFocusMode(focusMode);
                        if (parameters.getSupportedFocusModes().contains(focusMode)) {
                            parameters.setFocusMode(focusMode);
                        }
                        mCamera.setParameters(parameters);
                        mCamera.autoFocus(new Camera.AutoFocusCallback() {
                            public void onAutoFocus(boolean success, Camera camera) {
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.create();
        builder.show();
    }

    /**
     * Same pattern as the white balance dialog, for color effects: known supported effects in
     * camera order, the current one preselected, and OK saves and applies it when supported.
     */
    public void colorEffectDialog() {

        final List<String> colorEffectIdList = new ArrayList<String>();
        List<CharSequence> colorEffectValuesList = new ArrayList<CharSequence>();

        int index = 0;

        List<String> supported = mCamera.getParameters().getSupportedColorEffects();

        for (int i = 0; i < supported.size(); i++) {

            switch (supported.get(i)) {
                case Camera.Parameters.EFFECT_AQUA:
                    colorEffectIdList.add(Camera.Parameters.EFFECT_AQUA);
                    colorEffectValuesList.add("aqua");
                    if (colorEffect.equals(colorEffectIdList.get(colorEffectIdList.size() - 1))) {
                        index = colorEffectIdList.size() - 1;
                    }
                    break;
                case Camera.Parameters.EFFECT_BLACKBOARD:
                    colorEffectIdList.add(Camera.Parameters.EFFECT_BLACKBOARD);
                    colorEffectValuesList.add("blackboard");
                    if (colorEffect.equals(colorEffectIdList.get(colorEffectIdList.size() - 1))) {
                        index = colorEffectIdList.size() - 1;
                    }
                    break;
                case Camera.Parameters.EFFECT_MONO:
                    colorEffectIdList.add(Camera.Parameters.EFFECT_MONO);
                    colorEffectValuesList.add("mono");
                    if (colorEffect.equals(colorEffectIdList.get(colorEffectIdList.size() - 1))) {
                        index = colorEffectIdList.size() - 1;
                    }
                    break;
                case Camera.Parameters.EFFECT_NEGATIVE:
                    colorEffectIdList.add(Camera.Parameters.EFFECT_NEGATIVE);
                    colorEffectValuesList.add("negative");
                    if (colorEffect.equals(colorEffectIdList.get(colorEffectIdList.size() - 1))) {
                        index = colorEffectIdList.size() - 1;
                    }
                    break;
                case Camera.Parameters.EFFECT_NONE:
                    colorEffectIdList.add(Camera.Parameters.EFFECT_NONE);
                    colorEffectValuesList.add("none");
                    if (colorEffect.equals(colorEffectIdList.get(colorEffectIdList.size() - 1))) {
                        index = colorEffectIdList.size() - 1;
                    }
                    break;
                case Camera.Parameters.EFFECT_SEPIA:
                    colorEffectIdList.add(Camera.Parameters.EFFECT_SEPIA);
                    colorEffectValuesList.add("sepia");
                    if (colorEffect.equals(colorEffectIdList.get(colorEffectIdList.size() - 1))) {
                        index = colorEffectIdList.size() - 1;
                    }
                    break;
                case Camera.Parameters.EFFECT_WHITEBOARD:
                    colorEffectIdList.add(Camera.Parameters.EFFECT_WHITEBOARD);
                    colorEffectValuesList.add("whiteboard");
                    if (colorEffect.equals(colorEffectIdList.get(colorEffectIdList.size() - 1))) {
                        index = colorEffectIdList.size() - 1;
                    }
                    break;
            } // end color effect switch
        } // end color effect for loop

        tempColorEffect = colorEffect;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.Dialog_Color_Effect_Titel)
                .setSingleChoiceItems(colorEffectValuesList.toArray(new CharSequence[colorEffectValuesList.size()]), index, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tempColorEffect = colorEffectIdList.get(which);
                    }
                })
                        // Set the action buttons
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        colorEffect = tempColorEffect;

                        Log.d(TAG, "parameter colorEffect set to : " + colorEffect);
                        saveColorEffect(colorEffect);
                        if (parameters.getSupportedColorEffects().contains(colorEffect)) {
                            parameters.setColorEffect(colorEffect);
                        }
                        mCamera.setParameters(parameters);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.create();
        builder.show();
    }

    //saving

    public void saveFrameInterval(int frameEverySecondsHH, int frameEverySecondsMI, int frameEverySecondsSS, int frameEverySecondsHundredth) {
        // Each save method writes to the same loadsettings file and keys that onCreateView reads;
        // apply writes in the background and reports no failure. This one also refreshes the three
        // texts that depend on the interval.
        SharedPreferences settings = getActivity().getSharedPreferences("loadsettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("frameEverySeconds_hh", frameEverySecondsHH);
        editor.putInt("frameEverySeconds_mi", frameEverySecondsMI);
        editor.putInt("frameEverySeconds_ss", frameEverySecondsSS);
        editor.putInt("frameEverySeconds_ms", frameEverySecondsHundredth);
        editor.apply();
        updateFrameIntervalTextView();
        updateRecordingTextView();
        updateSpeedTextView();
    }

    public void saveVideoLength(int videoLengthHH, int videoLengthMI, int videoLengthSS, boolean stopAfterVideoLength) {
        SharedPreferences settings = getActivity().getSharedPreferences("loadsettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("videoLength_hh", videoLengthHH);
        editor.putInt("videoLength_mi", videoLengthMI);
        editor.putInt("videoLength_ss", videoLengthSS);
        editor.putBoolean("stopAfterVideoLength", stopAfterVideoLength);
        editor.apply();
        updateVideoLengthTextView();
        updateRecordingTextView();
        updateSpeedTextView();
    }

    public void saveFPS(int fps) {
        // Refreshes the fps text and both derived texts, since recording time and speed both scale
        // with fps.
        SharedPreferences settings = getActivity().getSharedPreferences("loadsettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("fps", fps);
        editor.apply();
        updateFPSTextView();
        updateRecordingTextView();
        updateSpeedTextView();

    }


    public void saveSelfTimer(int selftimer) {
        SharedPreferences settings = getActivity().getSharedPreferences("loadsettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("selfTimer", selftimer);
        editor.apply();
    }

    public void saveExposureCompensation(int exposureCompensation, boolean autoExposureLock) {
        SharedPreferences settings = getActivity().getSharedPreferences("loadsettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("exposureCompensation", exposureCompensation);
        editor.putBoolean("autoExposureLock", autoExposureLock);
        editor.apply();
    }

    public void saveVideoQuality(int videoQuality) {
        SharedPreferences settings = getActivity().getSharedPreferences("loadsettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("videoQuality", videoQuality);
        editor.apply();
    }

    public void saveFocusMode(String focusMode) {
        SharedPreferences settings = getActivity().getSharedPreferences("loadsettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("focusMode", focusMode);
        editor.apply();
    }

    public void saveWhiteBalance(String whiteBalance, boolean autoWB) {
        SharedPreferences settings = getActivity().getSharedPreferences("loadsettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // This key must stay identical to the one onCreateView reads for white balance.
        editor.putString("whiteBalanace", whiteBalance);
        editor.putBoolean("autoWhiteBalanceLock", autoWB);
        editor.apply();
    }

    public void saveColorEffect(String colorEffect) {
        SharedPreferences settings = getActivity().getSharedPreferences("loadsettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("colorEffect", colorEffect);
        editor.apply();
    }

    /**
     * Hides the bar and sets the flag the progress thread checks at the top of each pass, so the
     * thread ends within one 200 ms sleep.
     */
    private void stopProgressBar() {
        progressBar.setVisibility(View.GONE);
        stopProgressBar = true;
    }

    /**
     * Starts a background thread that fills the bar by elapsed real time. Full capture time in ms
     * is video length times interval times fps times 1000, and the step per ms is 1000 divided by
     * that: 60 s, 1 s and 30 fps give 1,800,000 ms, about 0.00056 per ms, full after 30 minutes.
     * If that product is 0 the step is infinite and the bar fills within a pass or two.
     */
    private void showProgressBar() {
        stopProgressBar = false;
        progressBar.setVisibility(View.VISIBLE);
        progressStatus = 0;

        // the progress bar runs from 0 to 1000
        final int progressBarMax = 1000;
        final double progressPerMillisecond = progressBarMax / (1000f * getCalculatedVideoLength() * getCalculatedFrameInterval() * videoFPS);
        final long startTime = System.currentTimeMillis();
        // Start lengthy operation in a background thread
        Thread progressThread = new Thread(new Runnable() {
            public void run() {
                // The loop ends when the bar is full or the flag is set; a full bar stays shown
                // until stopRecording hides it.
                while (progressStatus < progressBarMax) {
                    if (stopProgressBar) {
                        break;
                    }
                    int currentFrame = (int) (((double) (System.currentTimeMillis() - startTime)) / (1000 / videoFPS));

                    int currentValue = (int) (progressPerMillisecond * (System.currentTimeMillis() - startTime));
                    // Values past 1000 are capped.
                    if (currentValue >= progressBarMax) {
                        progressStatus = progressBarMax;
                    } else {
                        progressStatus = currentValue;
                    }

                    progressBar.setProgress(progressStatus);

                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        progressThread.start();
    }

    /**
     * Builds a MediaRecorder for the open camera in the order MediaRecorder needs: camera, source,
     * profile, output file, preview surface, then rates, limits and orientation, then prepare.
     * Returns false, with the recorder released, if prepare throws; on true the caller only has to
     * call start.
     */
    private boolean prepareVideoRecorder() {

        mMediaRecorder = new MediaRecorder();

        // Step 1: Unlock and set camera to MediaRecorder
        mCamera.unlock();
        // The camera was unlocked just before so the recorder may use it; releaseMediaRecorder and
        // stopRecording lock it again.
        mMediaRecorder.setCamera(mCamera);

        // Step 2: Set sources
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Step 3: Set a CamcorderProfile
        mMediaRecorder.setProfile(CamcorderProfile.get(currentCameraId, videoQuality));


        outputMediaFile = getOutputMediaFile();
        mMediaRecorder.setOutputFile(outputMediaFile.toString());

        // Step 5: Set the preview output
        mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());

        // time interval in seconds between the captured frames.
        double frameEverySeconds = getCalculatedFrameInterval();
        Log.d(TAG, "parameter frameEverySeconds set to : " + frameEverySeconds);

        // Capture rate is frames per second, the inverse of the interval: 2.5 s gives 0.4. An
        // interval of 0 is replaced by 0.001 s, 1000 frames per second, so no division by zero
        // occurs.
        mMediaRecorder.setCaptureRate(1 / (frameEverySeconds == 0 ? 0.001 : frameEverySeconds));

        // The playback frame rate replaces the profile's; 0 keeps the profile's rate.
        if (videoFPS != 0) {
            mMediaRecorder.setVideoFrameRate(videoFPS);
        }

        // The cast applies to the length before the multiplication by 1000: 90 s gives 90000 ms.
        if (stopAfterVideoLength) {
            mMediaRecorder.setMaxDuration((int) getCalculatedVideoLength() * 1000);
        }
        // Any info event from the recorder, such as reaching the maximum duration, stops the
        // recording.
        mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                stopRecording();
            }
        });

        // rotation is 0 or 180 here, as getRotation returns only those.
        mMediaRecorder.setOrientationHint(rotation);

        // Step 6: Prepare configured MediaRecorder
        try {
            mMediaRecorder.prepare();
        } catch (IllegalStateException e) {
            Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        } catch (IOException e) {
            Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        }
        return true;
    }

    /**
     * Maps the display rotation to the degrees used for both the preview orientation and the
     * recording hint: 180 and 270 give 180, everything else 0. When the fragment is detached or
     * the window service is missing, the cached value is returned.
     */
    public int getRotation() {
        final FragmentActivity activity = getActivity();
        if (activity == null) return rotation;
        final WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null)
            return rotation;
        switch (wm.getDefaultDisplay().getOrientation()) {
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 180;
            default:
                return 0;
        }
    }

    /**
     * Interval in seconds: 0 h, 1 min, 2 s and 50 hundredths give 62.5.
     */
    private double getCalculatedFrameInterval() {
        return (fes_hour * 60 * 60) + (fes_minute * 60) + (fes_second) + (fes_hundredth / 100.0);
    }

    /**
     * Length in seconds: 0 h, 1 min and 30 s give 90.
     */
    private double getCalculatedVideoLength() {
        return (video_length_hour * 60 * 60) + (video_length_minute * 60) + video_length_second;
    }

    /**
     * Zero-padded, such as 00:01:30.
     */
    private String getVideoLengthAsText() {
        return String.format("%02d:%02d:%02d", video_length_hour, video_length_minute, video_length_second);
    }

    /**
     * Distance in pixels between the first two pointers; getX(1) throws when only one pointer is
     * down, which the touch handler's catch absorbs.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * One zoom step up, capped at getMaxZoom; it also moves the slider, whose listener reapplies
     * the same level. Called from the pinch handler and the repeat thread.
     */
    private void zoomIn() {
        if (currentZoomLevel < parameters.getMaxZoom()) {
            currentZoomLevel++;
            parameters.setZoom(currentZoomLevel);
            mCamera.setParameters(parameters);
            seekBar.setProgress(currentZoomLevel);
        }
    }

    /**
     * Mirror of zoomIn, floored at 0.
     */
    private void zoomOut() {
        if (currentZoomLevel > 0) {
            currentZoomLevel--;
            parameters.setZoom(currentZoomLevel);
            mCamera.setParameters(parameters);
            seekBar.setProgress(currentZoomLevel);
        }
    }

    /**
     * With a single camera the button is made invisible, keeping its space in the layout, and gets
     * no listener. Otherwise a tap tears down the preview, releases the camera, toggles between
     * ids 0 and 1, opens and configures the new camera, rereads the save folder and builds a fresh
     * preview.
     */
    public void addSwitchCameraButton(View v, int height, int sizeDivisor) {
        ImageButton useOtherCamera = v.findViewById(R.id.button_useOtherCamera);
        resizeButtons(useOtherCamera, height, sizeDivisor, true);
        if (Camera.getNumberOfCameras() == 1) {
            useOtherCamera.setVisibility(View.INVISIBLE);
        } else {

            useOtherCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset before refreshCameraParameters so the new camera starts unzoomed.
                    currentZoomLevel = 0;

                    //stop camera preview
                    try {
                        // Each teardown step has its own catch, so a failure here does not stop
                        // the camera from being released below.
                        mPreview.surfaceDestroyed(mPreview.getHolder());
                        mPreview.getHolder().removeCallback(mPreview);
                        //clear mPreview
                        mPreview.destroyDrawingCache();
                        preview.removeView(mPreview);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        mCamera.stopPreview();
                        mCamera.setPreviewCallback(null);
                        mCamera.release();
                        mCamera = null;
                        mPreview = null;

                    } catch (Exception ex) {
                        // The fields are nulled even on failure, so the code below always opens a
                        // new camera.
                        mCamera = null;
                        mPreview = null;
                        ex.printStackTrace();
                    }

                    //switch camera
                    if (currentCameraId == 0) {
                        if (Camera.getNumberOfCameras() > 1) {
                            currentCameraId = 1;
                        } else {
                            currentCameraId = 0;
                        }
                    } else {
                        currentCameraId = 0;
                    }

                    // getCameraInstance may fall back to the other id if this one fails to open.
                    mCamera = getCameraInstance(currentCameraId);
                    refreshCameraParameters();

                    SharedPreferences settings = getActivity().getSharedPreferences("loadsettings", Context.MODE_PRIVATE);
                    folder = settings.getString("saveFolder", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + getResources().getString(R.string.app_name));
                    //recreate
                    initPreview();
                }
            });
        }
    }

    /**
     * A camera grant recreates the activity, so onCreateView opens the camera and onViewCreated
     * asks for storage next; a storage grant recreates it again. Denying either finishes the
     * activity, and unknown request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    if (checkCameraHardware(getActivity())) {
                        getActivity().recreate();
                    }
                } else {
                    // permission denied, close
                    getActivity().finish();
                }
                return;
            }
            // Storage results fall through to the shared handling below.
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                break;
            default:
                return;
        }

        // only the storage request ends up here, so a camera grant recreates once
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (checkCameraHardware(getActivity())) {
                getActivity().recreate();
            }
        } else {
            getActivity().finish();
        }
    }

    /**
     * Self-timer countdown; ticks copies selfTimer when the task is created. The background loop
     * sleeps a second, decrements and publishes; each update shows the remaining count and removes
     * the self-timer click listeners. selfTimer 3 shows 2, 1 and 0 over three seconds, then
     * onPostExecute starts recording unless one already runs.
     */
    class RefreshTask extends AsyncTask<Void, Void, Void> {

        int ticks = selfTimer;

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            text_view_self_timer.setText(String.valueOf(ticks));

            //while counting down disable starting again
            text_view_self_timer.setOnClickListener(null);
            selfTimerButton.setOnClickListener(null);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // while count down time is going..
            while (ticks > 0 && selfTimerActive) {
                try {
                    // An interrupt from cancel(true) lands in the catch, and the loop then
                    // rechecks selfTimerActive, which the canceller clears.
                    Thread.sleep(1000);
                    ticks--;
                    publishProgress();


                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (!isRecording) {
                // The digits are hidden before startRecording, which hides the other settings;
                // stopRecording shows them all again.
                text_view_self_timer.setVisibility(View.GONE);
                startRecording();
            }
        }
    }
}
