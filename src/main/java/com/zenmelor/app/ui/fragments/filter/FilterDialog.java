package com.zenmelor.app.ui.fragments.filter;

import android.graphics.Point;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.zenmelor.app.R;
import com.zenmelor.app.adapters.filter.FilterEntityCurrencyAdapter;

import java.util.Arrays;

/**
 * Currency filter of the timeline, in two FilterTabFragment tabs: tab 0 selects the currencies
 * offered and tab 1 the currencies needed. OK hands both selections to the callback, cancel closes
 * the dialog and leaves the filter as it was.
 */
public class FilterDialog extends DialogFragment {

    /**
     * Fraction of the display width the dialog window takes, as in the other popups.
     */
    private static final double DIALOG_WINDOW_WIDTH = 0.95;

    private FilterDialogAction callback;
    private FilterPager filterPager;

    /**
     * Callback invoked with the chosen filter when the user presses OK.
     */
    public interface FilterDialogAction {
        void onOkFilter(FilterEntityCurrencyAdapter filterEntityCurrencyAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.filter_dialog, container, false);
        getDialog().setTitle(R.string.filter_dialog_title);

        // The tabs live in this dialog's view, so their fragments belong to its child fragment
        // manager. The pager creates tab 0 before tab 1, the order FilterPager stores them in.
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.filter_viewpager);
        filterPager = new FilterPager(getChildFragmentManager(), 2);
        filterPager.setTitles(Arrays.asList(getString(R.string.filter_tab_offer), getString(R.string.filter_tab_need)));
        viewPager.setAdapter(filterPager);

        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.filter_tabs);
        tabLayout.setupWithViewPager(viewPager);

        Button okButton = (Button) rootView.findViewById(R.id.btn_filter_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // FilterEntityCurrencyAdapter takes the offered currencies first, then the needed
                // ones. setCallback must have been called before the button can be pressed.
                FilterEntityCurrencyAdapter filter = new FilterEntityCurrencyAdapter(
                        filterPager.getFragment(0).getCurrenciesSelected(),
                        filterPager.getFragment(1).getCurrenciesSelected());
                callback.onOkFilter(filter);
                closeDialog();
            }
        });

        Button cancelButton = (Button) rootView.findViewById(R.id.btn_filter_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialog();
            }
        });

        return rootView;
    }

    public void setCallback(FilterDialogAction callback) {
        this.callback = callback;
    }

    @Override
    public void onStart() {
        // Runs after super.onStart() so the dialog window is set up before its size is overridden.
        super.onStart();
        setDialogWindowWidth(DIALOG_WINDOW_WIDTH);
    }

    @SuppressWarnings("deprecation")
    private void setDialogWindowWidth(double smallDimension) {
        Window window = getDialog().getWindow();
        Point size = new Point();

        // If there is no window, the dialog keeps its default size.
        if (window != null) {
            Display display = window.getWindowManager().getDefaultDisplay();
            display.getSize(size);

            window.setLayout((int) (size.x * smallDimension), ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
    }

    private void closeDialog() {
        // Dismisses only a showing dialog, so a repeated call does nothing.
        if (getDialog().isShowing()) {
            getDialog().dismiss();
        }
    }
}
