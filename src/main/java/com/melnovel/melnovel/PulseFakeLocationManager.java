/*
 * Replays a GPX track stored in the app assets as mock GPS fixes. The first start parses every
 * trkpt into an in-memory list and gets the LocationManager. After that, a self-reposting Runnable
 * on the shared Handler pushes one point per second to the GPS test provider. The index walks
 * forward to the last point and then back to the first, ping-ponging indefinitely. Stopping
 * removes the pending tick but keeps the index, so a later start resumes where it left off. Time
 * and heart rate are parsed into each point, but only latitude and longitude are sent.
 */
package com.melnovel.melnovel;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PulseFakeLocationManager {

    private final static String TAG = PulseFakeLocationManager.class.getSimpleName();

    private Context appContext = null;
    private LocationManager lm = null;
    private Handler mHandler = null;
    /**
     * Delay in milliseconds between one tick and the next.
     */
    private static final long POS_UPDATE_TIMEOUT = 1000; // 1s
    /**
     * Index of the next point to send, together with its step direction (+1 or -1). Both persist
     * across stop and start.
     */
    private int position = 0;
    private int multiplier = 1;

    /**
     * Null until the first start. It is filled by parseGpxFile through the XML pull loop.
     */
    private List<MyPoint> points = null;

    public PulseFakeLocationManager(Context context, Handler handler) {
        appContext = context;
        mHandler = handler;
    }

    public void startFakeGpsProvider() {
        Log.d(TAG, "startFakeGpsProvider");

        // Only the first call parses the file; every start ticks on from the kept position.
        if (lm == null) {
            // The list must exist before parsing, because parseGpxFile adds to it directly.
            points = new LinkedList<>();
            readAndParseData();
            lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        }
        // On each tick, update the GPS position
        mHandler.removeCallbacks(gpsTick);
        // Removing first ensures a repeated start does not leave two tick chains running. Calling
        // run() directly sends the first fix immediately and schedules the rest.
        gpsTick.run();
    }

    public void stopFakeGpsProvider() {
        Log.d(TAG, "stopFakeGpsProvider");

        mHandler.removeCallbacks(gpsTick);
    }

    private void readAndParseData() {
        XmlPullParser parser = Xml.newPullParser();

        // Try-with-resources closes the asset stream. An IO or XML error is only logged, and the
        // points added before the failure are still kept.
        try (InputStream is = appContext.getAssets().open("workout.gpx")) {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the document.
            parser.setInput(is, null);
            parseGpxFile(parser);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    }

    private void parseGpxFile(XmlPullParser parser)
    {
        try {
            int eventType = parser.getEventType();
            // These values carry over between track points. A trkpt lacking its own time or hr
            // element reuses the previous point's values.
            double lon = 0;
            double lat = 0;
            String name = null;
            String dateStr = "";
            String attName = null;
            int hr = 0;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    name = parser.getName();
                    // Coordinates are read at the trkpt start tag. The point is built only at its
                    // end tag, after its child time and hr elements have been seen.
                    if (name.equalsIgnoreCase("trkpt")) {
                        // Get trackpoint attributes
                        for (int i = 0; i < parser.getAttributeCount(); ++i)
                        {
                            attName = parser.getAttributeName(i);
                            if (attName.equalsIgnoreCase("lat"))
                            {
                                lat = Double.parseDouble(parser.getAttributeValue(i));
                            } else if (attName.equalsIgnoreCase("lon"))
                            {
                                lon = Double.parseDouble(parser.getAttributeValue(i));
                            }
                         }
                    } else if (name.equalsIgnoreCase("time")) {
                        // Save the date
                        dateStr = parser.nextText();
                    } else if (name.equalsIgnoreCase("gpxtpx:hr")) {
                        // Save heart rate
                        hr = Integer.parseInt(parser.nextText());
                    }
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    name = parser.getName();
                    if (name.equalsIgnoreCase("trkpt")) {
                        MyPoint p = new MyPoint(lat, lon);
                        p.addTimestamp(dateStr);
                        p.addHr(hr);
                        points.add(p);

                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Trace with three points: sent indices go 0, 1, 2, 1, 0, 1, and so on. At index 2 the
     * last-point check flips the step to -1. At index 0 it flips back to +1.
     */
    private void updatePosition() {
        if (points != null && !points.isEmpty()) {
            MyPoint point = points.get(position);
            // Accuracy is fixed at 30 metres for every fix, and the timestamp is the current
            // clock, not the GPX time.
            setMockLocation(point.getLat(), point.getLon(), 30.0f);
            if (position == points.size() - 1) {
                multiplier = -1;
            } else if (position == 0) {
                multiplier = 1;
            }
            // A track of one point stays at it.
            position = Math.max(0, position + multiplier);
        }
    }

    private void setMockLocation(double latitude, double longitude, float accuracy) {
        Location newLocation = new Location(LocationManager.GPS_PROVIDER);

        newLocation.setLatitude(latitude);
        newLocation.setLongitude(longitude);
        newLocation.setAccuracy(accuracy);
        newLocation.setTime(System.currentTimeMillis());
        // Fake location has to pass sanity checks: call makeComplete() through reflection
        // so the remaining fix fields get filled in when the method is available.
        try {
            Method locationJellyBeanFixMethod = Location.class.getMethod("makeComplete");
            if (locationJellyBeanFixMethod != null) {
                locationJellyBeanFixMethod.invoke(newLocation);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        // Set the last location
        try {
            // Runs on every tick. An IllegalArgumentException here is logged and the remaining
            // calls still run.
            lm.addTestProvider(LocationManager.GPS_PROVIDER, false, false,
                    false, false, false, false, false, Criteria.ACCURACY_FINE, Criteria.ACCURACY_FINE);
        } catch (IllegalArgumentException e) {
            // Some versions refuse to add it again: the provider from an earlier tick stays.
            Log.d(TAG, e.getMessage());
        }
        // Order matters: the provider is enabled and marked available before the location is
        // pushed to it.
        lm.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.setTestProviderStatus(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE,
                null, System.currentTimeMillis());
        lm.setTestProviderLocation(LocationManager.GPS_PROVIDER, newLocation);
    }

    // On each tick, update the GPS position
    Runnable gpsTick = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every second until stopFakeGpsProvider removes it from the Handler.
            updatePosition();
            mHandler.postDelayed(this, POS_UPDATE_TIMEOUT);
        }
    };

    /**
     * One parsed track point. Each point owns its own date formatter, set to GMT, for the pattern
     * year-month-day 'T' hours:minutes:seconds 'Z'.
     */
    class MyPoint {
        double lat;
        double lon;
        int hr = 0;
        Date datetime;
        SimpleDateFormat df;

        MyPoint(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;

            df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("gmt"));
        }

        public double getLat() {
            return lat;
        }

        public double getLon() {
            return lon;
        }

        public int getHr() {
            return hr;
        }

        public void addHr(int hr) {
            this.hr = hr;
        }

        public Date getTimestamp() {
            return datetime;
        }

        /**
         * Text that does not parse is only logged, and datetime stays null.
         */
        public void addTimestamp(String dateStr) {
            try {
                datetime = df.parse(dateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "Point lat: %.4f, lon: %.4f, hr: %d, date: %s", lat, lon, hr, datetime);
        }

    }
}
