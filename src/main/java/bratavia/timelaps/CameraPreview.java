/*
 * Shows the live picture of a camera that the caller passes in, and can draw a white grid over it.
 * The surface callbacks drive the camera: creation binds the holder and starts the preview, a size
 * or format change stops and restarts it, and destruction stops it. Nothing here opens or releases
 * the camera. When showGrid is set, onDraw draws two vertical and two horizontal lines that split
 * the area above the bottom adHeight pixels into thirds. setShowGrid only stores its values, so a
 * change appears at the next draw.
 */
package bratavia.timelaps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The live camera preview. Over it, when switched on, a grid divides the visible picture (above
 * the ad) into thirds.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final String TAG = "CameraPreview";
    private final Camera mCamera;
    private final Paint gridPaint = new Paint();
    private boolean showGrid;
    /**
     * Pixels at the bottom left out of the grid. It stays 0 until setShowGrid is called, so a
     * preview built by the constructor alone grids its whole height.
     */
    private int adHeight;

    public CameraPreview(Context context, Camera camera, boolean showGrid) {
        super(context);
        mCamera = camera;
        this.showGrid = showGrid;
        getHolder().addCallback(this);
        // A SurfaceView draws nothing of its own unless told to, and the grid is drawn in onDraw.
        setWillNotDraw(false);
        gridPaint.setColor(Color.WHITE);
        gridPaint.setStrokeWidth(2);
    }

    /**
     * Does not invalidate the view, so the caller must trigger a redraw for the new state to
     * appear.
     */
    public void setShowGrid(boolean showGrid, int adHeight) {
        this.showGrid = showGrid;
        this.adHeight = adHeight;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // With no surface there is nothing to show the preview on, so the camera is left
        // untouched.
        if (holder.getSurface() == null) {
            return;
        }
        // The preview is stopped before it is bound again to the changed surface. Stopping a
        // preview that is not running may throw, and that is ignored.
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            // the preview was not running
        }
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Errors are only logged, so tearing down the surface never throws out of this callback.
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            Log.d(TAG, "Error stopping camera preview: " + e.getMessage());
        }
    }

    private void startPreview(SurfaceHolder holder) {
        // Binding and starting share one try block, so an IOException from binding skips
        // startPreview and is only logged.
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.d(TAG, "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showGrid) {
            float width = getWidth();
            // Example: a 960x540 view with a 50 px ad gives height 490. The lines then fall at x
            // 320 and 640, and at y about 163.3 and 326.7.
            float height = getHeight() - adHeight;
            // i takes only the values 1 and 2, so the outer edges at 0 and 3 thirds are never
            // drawn.
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(width * i / 3, 0, width * i / 3, height, gridPaint);
                canvas.drawLine(0, height * i / 3, width, height * i / 3, gridPaint);
            }
        }
    }
}
