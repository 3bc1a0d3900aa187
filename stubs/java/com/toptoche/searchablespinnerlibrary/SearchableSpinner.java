// Stand-in for the searchable spinner library (com.toptoche.searchablespinnerlibrary, not served): a Spinner
// whose tap opens a dialog with a search box over its items; picking one selects it.
package com.toptoche.searchablespinnerlibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Each tap builds the labels once from String.valueOf of every adapter item; each keystroke
 * rebuilds the dialog rows through showMatches, which also records each row's adapter position so
 * that a picked row maps back to setSelection. Without an adapter, the tap returns false and opens
 * no dialog.
 */
public class SearchableSpinner extends Spinner {

    public SearchableSpinner(Context context) {
        super(context);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Opens the search dialog in place of the spinner's own drop-down. */
    @Override
    public boolean performClick() {
        SpinnerAdapter adapter = getAdapter();
        if (adapter == null) {
            return false;
        }
        final List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            labels.add(String.valueOf(adapter.getItem(i)));
        }
        // shownPositions.get(row) is the adapter position of the dialog's row.
        final List<Integer> shownPositions = new ArrayList<>();
        final ArrayAdapter<String> rows = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);

        EditText search = new EditText(getContext());
        search.setSingleLine(true);
        search.setHint(android.R.string.search_go);
        ListView list = new ListView(getContext());
        list.setAdapter(rows);
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(search);
        content.addView(list);

        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(content)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
                setSelection(shownPositions.get(row));
                dialog.dismiss();
            }
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showMatches(s.toString(), labels, shownPositions, rows);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        showMatches("", labels, shownPositions, rows);
        dialog.show();
        return true;
    }

    /** Lists the items whose text contains the query, ignoring case. */
    private static void showMatches(String query, List<String> labels, List<Integer> shownPositions,
            ArrayAdapter<String> rows) {
        String wanted = query.toLowerCase(Locale.ROOT);
        shownPositions.clear();
        rows.clear();
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).toLowerCase(Locale.ROOT).contains(wanted)) {
                shownPositions.add(i);
                rows.add(labels.get(i));
            }
        }
    }
}
