// Stand-in for the rilixtech CountryCodePicker library (com.rilixtech, not served): a view that shows the
// chosen country's phone code and, when tapped, lets one choose among the app's countries.
package com.rilixtech;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CountryCodePicker extends TextView {

    /** ISO 3166 alpha-2 code, phone code, name: the countries of the app's catalog. */
    private static final String[][] COUNTRIES = {
            {"CO", "57", "Colombia"},
            {"AR", "54", "Argentina"},
            {"US", "1", "United States"},
            {"ES", "34", "Spain"},
            {"MX", "52", "Mexico"},
    };

    private int selected;

    public CountryCodePicker(Context context) {
        super(context);
        select(0);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        select(0);
    }

    /** The chosen country's ISO code, e.g. "CO". */
    public String getSelectedCountryNameCode() {
        return COUNTRIES[selected][0];
    }

    /** The chosen country's phone code without "+", e.g. "57". */
    public String getSelectedCountryCode() {
        return COUNTRIES[selected][1];
    }

    @Override
    public boolean performClick() {
        super.performClick();
        String[] names = new String[COUNTRIES.length];
        for (int i = 0; i < COUNTRIES.length; i++) {
            names[i] = COUNTRIES[i][2] + " (+" + COUNTRIES[i][1] + ")";
        }
        new AlertDialog.Builder(getContext())
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        select(which);
                    }
                })
                .show();
        return true;
    }

    private void select(int index) {
        selected = index;
        setText(COUNTRIES[index][0] + " +" + COUNTRIES[index][1]);
    }
}
