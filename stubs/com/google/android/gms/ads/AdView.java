// Stand-in for the ads SDK's AdView (no registry here serves the SDK): a plain grey view of the
// banner's size that loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
    private AdSize adSize = new AdSize(0, 0);

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    /**
     * Does nothing here, whereas the ads SDK's AdView.destroy releases the ad view and stops its
     * loading.
     */
    public void destroy() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = adSize.width < 0 ? MeasureSpec.getSize(widthMeasureSpec)
                : Math.round(adSize.width * getResources().getDisplayMetrics().density);
        setMeasuredDimension(width, adSize.getHeightInPixels(getContext()));
    }
}
