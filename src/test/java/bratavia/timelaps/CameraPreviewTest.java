/*
 * Checks the preview's grid by rendering the view into a bitmap and sampling pixels that lie on or
 * off the third lines. It relies on the device setup and helpers in StartTest, and the landscape
 * 960x540 qualifier fixes the view size. The grid is switched through the activity's grid button,
 * so the test also covers that button's icon and the grid state carried onto a new preview after a
 * camera switch.
 */
package bratavia.timelaps;

import static bratavia.timelaps.StartTest.icon;
import static bratavia.timelaps.StartTest.preview;
import static bratavia.timelaps.StartTest.start;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraPreviewTest {

    @Before
    public void setUp() {
        StartTest.setUpDevice();
    }

    /** The pixels at (x, y) of what the preview draws, as white (grid) or not. */
    private static boolean[] gridAt(CameraPreview preview, int... xy) {
        // Draws the whole view, onDraw included, into an ARGB bitmap so pixels can be read back. A
        // grid pixel is exactly white.
        Bitmap bitmap = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(bitmap));
        // xy holds x, y pairs, so n pairs give n results. A trailing odd value is ignored.
        boolean[] white = new boolean[xy.length / 2];
        for (int i = 0; i < white.length; i++) white[i] = bitmap.getPixel(xy[2 * i], xy[2 * i + 1]) == Color.WHITE;
        return white;
    }

    @Test
    public void gridButtonDrawsThirdsAboveTheAdAndTheIconFollows() {
        MainActivity activity = start().get();
        CameraPreview preview = preview(activity);
        int width = preview.getWidth();
        int gridHeight = preview.getHeight() - activity.findViewById(R.id.adView).getMeasuredHeight();
        // The first four points lie on the two vertical and two horizontal third lines. The fifth
        // lies on a vertical line but 5 px into the ad. The last is the middle of the picture,
        // away from every line.
        int[] points = {width / 3, 5, 2 * width / 3, gridHeight - 5, 5, gridHeight / 3, width / 2, 2 * gridHeight / 3,
                width / 3, gridHeight + 5, width / 2, gridHeight / 2};
        // Before the button is pressed, no point is white.
        assertEquals("[false, false, false, false, false, false]", java.util.Arrays.toString(gridAt(preview, points)));

        activity.findViewById(R.id.button_grid).performClick();
        assertEquals(R.drawable.ic_menu_grid_off, icon(activity, R.id.button_grid));
        assertEquals("[true, true, true, true, false, false]", java.util.Arrays.toString(gridAt(preview, points)));

        // A new preview, here after a camera switch, starts with the grid on, above the ad.
        activity.findViewById(R.id.button_useOtherCamera).performClick();
        // Runs whatever the switch queued on the main thread before the new preview is sampled.
        ShadowLooper.idleMainLooper();
        assertEquals("[true, true, true, true, false, false]", java.util.Arrays.toString(gridAt(preview(activity), points)));

        activity.findViewById(R.id.button_grid).performClick();
        assertEquals(R.drawable.ic_menu_grid, icon(activity, R.id.button_grid));
        // One point is enough here: with the grid off, a pixel on a third line is not white.
        assertEquals("[false]", java.util.Arrays.toString(gridAt(preview(activity), width / 3, 5)));
    }
}
