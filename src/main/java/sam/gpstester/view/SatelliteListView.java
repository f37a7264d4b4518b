/*
 * Draws a bar chart of signal strength for each satellite in GpsData.satellites, one bar per slot
 * from left to right, coloured by whether the satellite is used in the fix. Each PRN is written
 * under the axis and each SNR value just above the top of its bar. The width is fixed to fit 36
 * bars, and the height comes from setHeight. setSizeBase derives barBottom from height, so
 * setHeight must be called before it. Nothing is drawn unless setDrawSatellite(true) has been
 * called and the list is non-empty.
 */
package sam.gpstester.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import sam.gpstester.R;
import sam.gpstester.data.GpsData;

public class SatelliteListView extends View {
    private float totalWidth;
    private float barWidth;
    private float barSpacing;
    private float textSize;
    private int baseSize;

    private float barBottom;
    private float labelY;
    private float valueY;

    private int height;

    private Paint textPaint = new Paint();
    private Paint axisPaint = new Paint();
    private Paint usedPaint = new Paint();
    private Paint notUsedPaint = new Paint();
    private boolean drawSatellite;

    private float oneDigitX;
    private float twoDigitX;
    private float threeDigitX;
    private float snrX;


    public SatelliteListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SatelliteListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(textPaint, Color.BLACK, true, Paint.Style.STROKE);
        initPaint(axisPaint, Color.GRAY, true, Paint.Style.STROKE);
        Resources resources = getResources();
        initPaint(usedPaint, resources.getColor(R.color.usedInFix), true, Paint.Style.FILL);
        initPaint(notUsedPaint, resources.getColor(R.color.notUsedInFix), true, Paint.Style.FILL);
    }

    private void initPaint(Paint paint, int color, boolean aa, Paint.Style style){
        paint.setColor(color);
        paint.setAntiAlias(aa);
        paint.setStyle(style);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(!drawSatellite){
            return;
        }
        // Returning here also skips the axis line when no satellites are reported.
        if(GpsData.satellites.size() == 0){
            return;
        }
        canvas.drawLine(0, barBottom, totalWidth, barBottom, axisPaint);
        for(int i = 0; i < GpsData.satellites.size(); i++) {
            GpsData.Satellite satellite = GpsData.satellites.get(i);
            // Left edge of slot i, e.g. barWidth 40 and spacing 9 put slot 2 at 98.
            float x = (barWidth + barSpacing) * i;
            // SNR is scaled against 60 as the full height: 60 reaches y 0, 30 gives half of
            // barBottom, and 0 gives a bar of zero height.
            float y = (60 - satellite.snr) / 60 * barBottom;
            canvas.drawRect(x, y, x + barWidth , barBottom, satellite.usedInFix ? usedPaint : notUsedPaint);
            float offsetX = oneDigitX;
            // Labels with more digits get a smaller indent, so that they stay within the bar's
            // width.
            if(satellite.prn > 99){
                offsetX = threeDigitX;
            }else if(satellite.prn > 9){
                offsetX = twoDigitX;
            }
            float offsetXSnr = 0 ;
            // Float.toString gives text such as 9.5 or 23.5, so single-digit values are shifted
            // right to sit more centrally.
            if (satellite.snr < 10){
                // SNR が２桁のときと１桁のときでオフセットを変える
                offsetXSnr = snrX;
            }
            canvas.drawText(Integer.toString(satellite.prn), x + offsetX, labelY, textPaint);
            // valueY is negative, which places the SNR text just above the top of the bar.
            canvas.drawText(Float.toString(satellite.snr), x + offsetXSnr, y + valueY, textPaint);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width always has room for 36 slots, whatever the number of satellites; the height
        // stays 0 until setHeight is called.
        setMeasuredDimension((int) totalWidth, height);
    }

    public void setDrawSatellite(boolean drawSatellite){
        this.drawSatellite = drawSatellite;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setSizeBase(int sizeBase) {
        baseSize = sizeBase;
        // baseSize is an int, so these divisions truncate, e.g. 620 gives textSize 20 and barWidth
        // 41.
        textSize = baseSize / 30;
        barWidth = baseSize / 15;
        barSpacing = baseSize * 0.015f;
        // For example, sizeBase 600 gives barWidth 40 and spacing 9, so the total width is 49 × 36
        // = 1764.
        totalWidth = (barWidth + barSpacing) * 36;

        // The bottom sixth is kept for PRN labels, e.g. height 600 gives barBottom 500 and labels
        // at 500 + textSize.
        barBottom = height / 1.2f;
        labelY = barBottom + textSize;
        textPaint.setTextSize(textSize);

        twoDigitX = sizeBase * 0.015f;
        threeDigitX = sizeBase * 0.005f;
        oneDigitX = sizeBase * 0.02f;
        snrX = sizeBase * 0.01f;
        valueY = -sizeBase * 0.01f;
    }
}
