package pl.sellero.sfa.data;

/**
 * Utility class used by LocationManager to calculate distances etc.
 */
public class LocationManagerUtils {

    /**
     * Function calculating distance between two points.
     * 
     * @param pointA
     *            two-element double array (lat, long)
     * @param pointB
     *            two-element double array (lat, long)
     * @return distance between points (in km)
     */
    public static double calculateDistance(final double[] pointA, final double[] pointB) {

        // Inputs are in degrees, with index 0 as latitude and index 1 as longitude. Spherical law
        // of cosines; 111.195 km per degree of arc, so points one degree apart on a meridian give
        // 111.195.
        double lat1 = Math.toRadians(pointA[0]);
        double long1 = Math.toRadians(pointA[1]);
        double lat2 = Math.toRadians(pointB[0]);
        double long2 = Math.toRadians(pointB[1]);

        //@formatter:off
        return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, Math.sin(lat1) * Math.sin(lat2) +
                Math.cos(lat1) * Math.cos(lat2) * Math.cos(long1 - long2))))) * 111.195;
       //@formatter:on
    }
}
