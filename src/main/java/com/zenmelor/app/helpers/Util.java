/*
 * Builds a static map image URL and pulls latitude and longitude out of location chat messages,
 * converting dp to pixels for the map size.
 */
package com.zenmelor.app.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

import com.zenmelor.app.model.Message;

/**
 * General utility functions
 *
 */
public class Util {

    /**
     * The map is centered and marked at lat,lng with zoom 16 and a size of 200 by 100 dp in
     * pixels; at density 2.0 that gives "size=400x200".
     */
    public static String getStaticMap(Context context, String lat, String lng, String sizeX, String sizeY)
    {
        String url = "https://maps.googleapis.com/maps/api/staticmap?";

        url += "center="+lat+","+lng+"&zoom=16&size="+
                getPixelsFromDPs(context, 200)+"x"+
                getPixelsFromDPs(context, 100)+
                "&markers=color:red|label:|"+lat+","+lng+
                "&key=YOUR_GOOGLE_MAPS_API_KEY";

        return url;
    }

    public static int getPixelsFromDPs(Context context, int dp)
    {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Strips the [LOCATION] tags and splits on ":", so "[LOCATION]41.3:2.1[/LOCATION]" gives
     * longitude "2.1" here and latitude "41.3" below; a text without ":" throws
     * ArrayIndexOutOfBoundsException here.
     */
    public static String getLngOfLocationMessage(Message message) {
        String messageString = message.getMessage().replace("[LOCATION]", "").replace("[/LOCATION]", "");
        String[] messageParts = messageString.split(":");
        return messageParts[1];
    }

    public static String getLatLocationMessage(Message message) {
        String messageString = message.getMessage().replace("[LOCATION]", "").replace("[/LOCATION]", "");
        String[] messageParts = messageString.split(":");
        return messageParts[0];
    }

    public interface OnItemClickListener {
        void onItemClicked(View v, int pos);
    }
}
