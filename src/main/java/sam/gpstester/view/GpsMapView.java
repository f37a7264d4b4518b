/*
 * Draws a polar sky plot: three rings and a crosshair, then each satellite in the shared
 * GpsData.satellites list as a dot placed by azimuth and elevation, coloured by whether it is used
 * in the fix and labelled with its PRN. The view takes its size from setDimensions rather than
 * from the measure specs. setSizeBase reads width and height to place the centre and radius, so
 * setDimensions must come first. Satellites are plotted only after setDrawSatellite(true);
 * otherwise only the grid is drawn.
 */
package sam.gpstester.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

import sam.gpstester.R;
import sam.gpstester.data.GpsData;

@SuppressWarnings("unused")
public class GpsMapView extends View {
    private Paint ringPaint = new Paint();
    private Paint usedPaint = new Paint();
    private Paint notUsedPaint = new Paint();
    private Paint borderPaint = new Paint();
    private Paint labelPaint = new Paint();
    private boolean drawSatellite;

    private int width;
    private int height;

    private float centerX, centerY;
    private float ringRadius;
    private float dotRadius;

    /**
     * Scale for the dot size, label text size and label offsets, separate from the plot's width
     * and height.
     */
    private float baseSize;

    // 文字を 1 文字書くときのオフセット
    private float oneDigitX;
    private float oneDigitY;
    // 2桁の文字を書くときはこちら
    private float twoDigitX;
    private float twoDigitY;
    // 3桁の文字を書くときはこちら
    private float threeDigitX;
    private float threeDigitY;

    public GpsMapView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public GpsMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint(ringPaint, Color.BLACK, true, Style.STROKE);
        initPaint(borderPaint, Color.BLACK, true, Style.STROKE);
        initPaint(labelPaint, Color.BLACK, true, Style.STROKE);
        Resources resources = getResources();
        initPaint(usedPaint, resources.getColor(R.color.usedInFix), true, Style.FILL);
        initPaint(notUsedPaint, resources.getColor(R.color.notUsedInFix), true, Style.FILL);
    }

    private void initPaint(Paint paint, int color, boolean aa, Style style){
        paint.setColor(color);
        paint.setAntiAlias(aa);
        paint.setStyle(style);
    }

    public void setDimensions(int width, int height){
        this.width = width;
        this.height = height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX, centerY, ringRadius, ringPaint);
        // With the distance mapping below, the rings at full, two-thirds and one-third radius mark
        // elevations 0, 30 and 60 degrees.
        canvas.drawCircle(centerX, centerY, ringRadius / 3 * 2, ringPaint);
        canvas.drawCircle(centerX, centerY, ringRadius / 3, ringPaint);
        // Vertical and horizontal lines through the centre, spanning the outer ring.
        canvas.drawLine(centerX, centerY - ringRadius, centerX, centerY + ringRadius, ringPaint);
        canvas.drawLine(centerX - ringRadius, centerY, centerX + ringRadius, centerY, ringPaint);

        if (!drawSatellite) {
            return;
        }

        float distance;
        float offsetX;
        float offsetY;
        float elevation;

        for (int i = 0; i < GpsData.satellites.size(); i++) {
            GpsData.Satellite satellite = GpsData.satellites.get(i);
            elevation = satellite.elevation;
            // Clamping to 0..90 keeps each dot inside the outer ring.
            if (elevation > 90) {
                elevation = 90;
            } else if (elevation < 0) {
                elevation = 0;
            }
            // The zenith maps to the centre and the horizon to the outer ring, e.g. elevation 45
            // gives half the radius.
            distance = ringRadius * (1 - elevation / 90);
            // Azimuth runs clockwise from the top: the canvas y axis grows downward, so cos is
            // negated, and azimuth 90 gives offset (distance, 0), to the right of the centre.
            offsetX = distance * (float) Math.sin(Math.PI * satellite.azimuth / 180);
            offsetY = - distance * (float) Math.cos(Math.PI * satellite.azimuth / 180);
            canvas.drawCircle(centerX + offsetX, centerY + offsetY, dotRadius,
                    satellite.usedInFix ? usedPaint :
                            notUsedPaint
            );
            int prn = satellite.prn;
            // Wider numbers are shifted further left so that the label stays roughly centred on
            // its dot.
            if (prn < 10) {
                canvas.drawText(Integer.toString(prn), centerX + offsetX + oneDigitX, centerY + offsetY + oneDigitY, labelPaint);
            }else if(prn < 100){
                canvas.drawText(Integer.toString(prn), centerX + offsetX + twoDigitX, centerY + offsetY + twoDigitY, labelPaint);
            }else{
                canvas.drawText(Integer.toString(prn), centerX + offsetX + threeDigitX, centerY + offsetY + threeDigitY, labelPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs; both dimensions stay 0 until setDimensions is
        // called.
        setMeasuredDimension(width, height);
    }

    public void setDrawSatellite(boolean drawSatellite){
        this.drawSatellite = drawSatellite;
    }

    public void setSizeBase(int sizeBase) {
        // Integer division, so a width of 1001 gives centerX 500.
        centerX = width / 2;
        centerY = height / 2;
        // The radius depends on width only, e.g. a width of 900 gives 400 and leaves a 50 px
        // margin on each side.
        ringRadius = width / 2.25f;
        baseSize = sizeBase;
        // baseSize is a float, so the divisions keep fractions, e.g. 330 gives a dot radius and
        // text size of 10.
        dotRadius = baseSize / 33;
        labelPaint.setTextSize(baseSize / 33);
        // For baseSize 660 the x offsets are -6, -11 and -16.5, and every y offset is 6.6, which
        // drops the text baseline below the dot's centre.
        oneDigitX = - baseSize / 110;
        oneDigitY = baseSize / 100f;
        twoDigitX = - baseSize / 60;
        twoDigitY = baseSize / 100f;
        threeDigitX = - baseSize / 40;
        threeDigitY = baseSize / 100f;
    }
}
