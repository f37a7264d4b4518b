/*
 * Holds the GPS state shared across the app in static fields: the satellites of the latest status
 * update, the satellites of the update before it, and the latest fix in GpsFix. The fragments
 * compare the two satellite lists to decide what changed and which views to redraw.
 */
package sam.gpstester.data;

import java.util.ArrayList;

public class GpsData {
    // satellites of the latest status update and of the one before it
    public static ArrayList<Satellite> satellites = new ArrayList<>();
    public static ArrayList<Satellite> previousSatellites = new ArrayList<>();

    public static class Satellite implements Cloneable {
        public int prn;
        public float snr;
        public float azimuth;
        public float elevation;
        public boolean usedInFix;

        /**
         * usedInFix is not compared, so two records that differ only in usedInFix still count as
         * the same satellite.
         */
        public boolean isSameAs(Satellite that) {
            return this.prn == that.prn && this.snr == that.snr &&
                    this.azimuth == that.azimuth && this.elevation == that.elevation;
        }

        @Override
        public Object clone() {
            try {
                // Object.clone gives a field-by-field copy, and every field here is a primitive,
                // so the copy shares no state with the original.
                return super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

    // the latest location fix
    public static class GpsFix {
        public static double longitude;
        public static double latitude;
        public static float speed;
        public static long time;
        public static float bearing;
        public static float accuracy;
        public static  double altitude;
    }
}
