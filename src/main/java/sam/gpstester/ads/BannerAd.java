/*
 * Builds a banner ad view, sizes it from the screen's height in dp, requests an ad for the
 * configured unit ID and places it at the bottom centre of a parent view. initialize sets up the
 * ads SDK and loads a banner, while attachTo loads one on demand when none exists and moves the
 * view from any earlier parent. destroy detaches and releases the view, so the next attachTo
 * builds and loads a new one. getAdHeight reports the height chosen by the most recent load.
 */
package sam.gpstester.ads;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import sam.gpstester.R;

public class BannerAd {
    private Context context;
    private AdView adView;
    /**
     * One params object is reused for every attach; the gravity set in the constructor puts the
     * banner at the bottom centre of a CoordinatorLayout parent.
     */
    private CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    private float screenHeightDp;
    private int adHeight;

    public BannerAd(Context context){
        this.context = context;
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    }

    private void loadBanner(){
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Converts pixels to dp, e.g. 2400 px at density 2.625 is about 914 dp, which takes the
        // fixed 60 dp branch.
        screenHeightDp = displayMetrics.heightPixels / displayMetrics.density;
        adView = new AdView(context);
        if(screenHeightDp > 720){
            adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 60));
        }else{
            // The adaptive size needs the width in dp, e.g. 1080 px at density 3 gives 360;
            // adHeight is stored in pixels.
            AdSize size = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, (int) (displayMetrics.widthPixels / displayMetrics.density));
            adView.setAdSize(size);
            adHeight = size.getHeightInPixels(context);
        }
        Resources resources = context.getResources();
        adView.setAdUnitId(resources.getString(R.string.banner_ad_unit_id));
        adView.loadAd(new AdRequest.Builder().build());

    }

    public void destroy(){
        if (adView == null){
            return;
        }
        // A view can have only one parent, so it is removed before the view is dropped.
        if (adView.getParent() != null){
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        adView.destroy();
        // Clearing the field makes attachTo load a fresh banner next time.
        adView = null;
    }

    /**
     * 画面の高さが 720dp 以下ならアダプティブバナーの高さを、それ以外は 60dp 分の高さを返す。
     */
    public int getAdHeight(){
        // Before any load, screenHeightDp is 0, so this returns adHeight, which is still 0.
        float density = context.getResources().getDisplayMetrics().density;
        if(screenHeightDp <= 720){
            return adHeight;
        }
        // The fixed banner height in pixels, e.g. 60 dp at density 3 is 180.
        return (int) (60 * density);
    }

    @SuppressWarnings("unused")
    public void initialize(){
        MobileAds.initialize(context);
        loadBanner();
    }

    public void attachTo(ViewGroup viewGroup){
        if(adView == null){
            loadBanner();
        }
        // Android refuses to add a view that already has a parent, so it is detached from the
        // previous one first.
        if(adView.getParent() != null){
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        viewGroup.addView(adView, layoutParams);
    }


}
