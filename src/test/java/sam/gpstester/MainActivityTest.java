package sam.gpstester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;

import org.junit.Test;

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
        assertTrue(page(GpsStatusFragment.class).isResumed());
        ViewGroup root = activity.findViewById(R.id.root);
        assertTrue(root.getChildAt(1) instanceof AdView);
    }
}
