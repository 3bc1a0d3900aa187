package com.zenmelor.app.helpers;

import android.content.Context;

import com.zenmelor.app.ui.application.MainApp;

/**
 * Finds a drawable by its name, such as "ic_flag_col", for names that the code builds at run time.
 */
public class ResourceFinder {

    /**
     * Returns 0 when the app has no drawable of that name.
     */
    public static int getResourceId(String name) {
        Context context = MainApp.getContext();
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
