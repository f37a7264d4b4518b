/*
 * Tests of MainActivity itself: the page order, the banner's place and size, updates held back
 * while the pager scrolls, and gps that keeps running across a rotation. Each test starts from
 * AppTest's freshly set-up activity.
 */
package sam.gpstester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import sam.gpstester.ui.GpsStatusFragment;
import sam.gpstester.ui.SatelliteFragment;
import sam.gpstester.ui.SettingsFragment;

public class MainActivityTest extends AppTest {

    @Test
    public void startsWithThreePagesInOrderAndTheBanner() {
        ViewPager pager = activity.findViewById(R.id.pager);
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
        assertEquals(3, adapter.getCount());
        assertTrue(adapter.getItem(0) instanceof GpsStatusFragment);
        assertTrue(adapter.getItem(1) instanceof SatelliteFragment);
        assertTrue(adapter.getItem(2) instanceof SettingsFragment);
        // The first page is resumed right after setup.
        assertTrue(page(GpsStatusFragment.class).isResumed());
        ViewGroup root = activity.findViewById(R.id.root);
        // Child 0 of root holds the pages, and the banner is added after them as child 1.
        assertTrue(root.getChildAt(1) instanceof AdView);
    }

    @Test
    public void updatesWaitWhileThePagesScroll() {
        click(R.id.gps_start);
        ViewPager pager = activity.findViewById(R.id.pager);
        // A fake drag reaches onPageScrollStateChanged, so pageScrollState becomes DRAGGING
        // without any touch events.
        pager.beginFakeDrag();
        assertEquals(ViewPager.SCROLL_STATE_DRAGGING, activity.pageScrollState);
        sendStatus(new float[]{3, 40, 120, 60, 1}, new float[]{7, 20, 200, 10, 0});
        sendLocation(10, 0);
        // While the pager is dragging, neither page shows the status or the fix.
        assertEquals(List.of(), rows());
        assertEquals("", text(R.id.longitude_value));
        assertEquals("", numberOfSv());

        // After the drag ends and the looper settles, the state is IDLE again. Fresh updates must
        // then appear.
        pager.endFakeDrag();
        idle();
        assertEquals(ViewPager.SCROLL_STATE_IDLE, activity.pageScrollState);
        assertNewUpdatesShow();
    }

    @Test
    public void rotationShowsTheLandscapeLayoutsAndKeepsGpsRunning() {
        click(R.id.gps_start);
        // "+land" adds the landscape qualifier. recreate then destroys the activity
        // (stopGps(false)) and builds a new one, whose onCreate restarts gps because gpsRunning is
        // static.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        // The controller now holds the new instance, so the field must be read again.
        activity = controller.get();
        idle();
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, activity.getResources().getConfiguration().orientation);
        assertTrue(MainActivity.gpsRunning);
        assertNewUpdatesShow();
    }

    @Test
    public void bannerSitsBottomCentreBelowThePagesAndGoesWithTheActivity() {
        ViewGroup root = activity.findViewById(R.id.root);
        View banner = root.getChildAt(1);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                ((CoordinatorLayout.LayoutParams) banner.getLayoutParams()).gravity);
        // The banner's bottom edge meets the bottom of root.
        assertEquals(root.getHeight(), banner.getBottom());
        assertTrue(banner.getHeight() > 0);
        // The pages' bottom padding equals the banner height, so no content sits behind it.
        assertEquals(banner.getHeight(), activity.findViewById(R.id.pager).getPaddingBottom());
        controller.pause().stop().destroy();
        // After destroy, the banner is expected to be detached from root.
        assertNull(banner.getParent());
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void bannerOnATallScreenIs60dpHigh() {
        // On an 800dp-high screen the padding must be 60dp in pixels, rounded, for example 120 at
        // density 2.
        assertEquals(Math.round(60 * activity.getResources().getDisplayMetrics().density),
                activity.findViewById(R.id.pager).getPaddingBottom());
    }

    private void assertNewUpdatesShow() {
        sendStatus(new float[]{3, 40, 120, 60, 1});
        sendLocation(10, 0);
        assertEquals(List.of("3 40.0 120.0 60.0"), rows());
        assertEquals("139.5", text(R.id.longitude_value));
        // The satellites page counts the one satellite just sent.
        assertEquals("Satellites: 1", numberOfSv());
    }

    private String numberOfSv() {
        return ((TextView) pageView(SatelliteFragment.class, R.id.number_of_sv)).getText().toString();
    }
}
