// Stand-in for the ad library's banner view: no ad service is reached. A loaded banner shows the
// word "Ad" on grey; a paused one is disabled until it resumes, and a destroyed one is empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Extends TextView, where the library's AdView is a ViewGroup, so tests can read the banner's
 * text.
 */
public class AdView extends TextView {

    /**
     * The ad size and ad unit attributes from layout XML are not read here, unlike the library's
     * AdView.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    /**
     * The request is ignored, and no ad listener is ever called.
     */
    public void loadAd(AdRequest request) {
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setText("Ad");
    }

    public void pause() {
        setEnabled(false);
    }

    public void resume() {
        setEnabled(true);
    }

    public void destroy() {
        setText(null);
        setBackground(null);
    }
}
