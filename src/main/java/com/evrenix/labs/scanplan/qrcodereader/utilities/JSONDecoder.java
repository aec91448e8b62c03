/*
 * Parses a pose JSONObject into float arrays: "position" gives x, y, z and "orientation" gives x,
 * y, z, w, matching CustomMath's quaternion layout. Transform is an inner, non-static class, so it
 * needs an enclosing JSONDecoder instance to be built.
 */
package com.evrenix.labs.scanplan.qrcodereader.utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONDecoder
{
    public class Transform
    {
        private float[] translation, orientation;
        private final String[] NAMES = { "x", "y", "z", "w" };

        /**
         * Throws JSONException if either object or any component key is missing or not numeric.
         * The getters return these internal arrays themselves, so callers share them.
         */
        public Transform(JSONObject data) throws JSONException
        {
            translation = new float[3];
            orientation = new float[4];

            JSONObject t = data.getJSONObject("position");
            JSONObject o = data.getJSONObject("orientation");

            // Position reuses the first three NAMES entries; orientation reads all four.
            for(int i = 0; i < 3; i++)
                translation[i] = (float)t.getDouble(NAMES[i]);

            for(int i = 0; i < 4; i++)
                orientation[i] = (float)o.getDouble(NAMES[i]);
        }

        public float[] getTranslation() { return translation; }

        public float[] getOrientation() { return orientation; }

        @Override
        public String toString()
        {
            String str = "Translation: ";
            for(float v : translation)
                str += v + " ";

            str += "\nOrientation: ";
            for(float v : orientation)
                str += v + " ";

            return str;
        }
    }
}
