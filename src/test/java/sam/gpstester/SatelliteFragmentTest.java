/*
 * Checks the satellites page by drawing its sky view and bar chart into bitmaps, with native
 * graphics at xhdpi, and sampling pixels where the test expects each satellite's mark.
 */
package sam.gpstester;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import sam.gpstester.ui.SatelliteFragment;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class SatelliteFragmentTest extends AppTest {

    private Bitmap draw(int id) {
        View view = pageView(SatelliteFragment.class, id);
        // The view's size comes from the layout pass, so the page must be laid out before drawing.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void satellitesPageCountsAndDrawsEachSatellite() {
        TextView numberOfSv = (TextView) pageView(SatelliteFragment.class, R.id.number_of_sv);
        // The count is empty before any status arrives.
        assertEquals("", numberOfSv.getText().toString());
        click(R.id.gps_start);
        // svid, SNR, azimuth, elevation, used in fix
        sendStatus(new float[]{5, 45, 0, 90, 1}, new float[]{12, 30, 90, 0, 0});
        assertEquals("Satellites: 2", numberOfSv.getText().toString());

        int used = activity.getColor(R.color.usedInFix);
        int notUsed = activity.getColor(R.color.notUsedInFix);
        // the zenith is the centre and the horizon the outer ring; each dot is sampled left of its
        // label
        Bitmap sky = draw(R.id.gps_map_view);
        int size = sky.getWidth();
        // The test assumes a horizon ring radius of size / 2.25, for example 320 px for a 720 px
        // view.
        float ringRadius = size / 2.25f;
        int left = size / 40;
        // Svid 5 has elevation 90, so its dot sits at the centre. It is sampled size/40 to the
        // left, in the used-in-fix colour.
        assertEquals(used, sky.getPixel(size / 2 - left, size / 2));
        // Svid 12 has elevation 0 and azimuth 90, so it sits on the ring straight right of the
        // centre.
        assertEquals(notUsed, sky.getPixel((int) (size / 2 + ringRadius) - left, size / 2));

        // 36 bars fill the width; each is as high as its SNR out of 60, with the SNR written on top
        Bitmap bars = draw(R.id.satellite_list);
        float bar = bars.getWidth() / 36f;
        int bottom = (int) (bars.getHeight() / 1.2f);
        // With the chart bottom at height/1.2, SNR 45 reaches bottom × 15/60. So 16/60 lies inside
        // the first bar and 8/60 above it, where the test expects a transparent pixel.
        assertEquals(used, bars.getPixel((int) (bar / 3), bottom * 16 / 60));
        assertEquals(0, bars.getPixel((int) (bar / 3), bottom * 8 / 60));
        // The second bar starts one bar width in, so bar × 4/3 is its first third. SNR 30 reaches
        // bottom × 30/60, so 31/60 lies inside and 23/60 above.
        assertEquals(notUsed, bars.getPixel((int) (bar * 4 / 3), bottom * 31 / 60));
        assertEquals(0, bars.getPixel((int) (bar * 4 / 3), bottom * 23 / 60));
    }
}
