/*
 * Shows a fixed, in-memory set of requests in a RecyclerView, grouped under three header strings.
 * Every onResume calls loadData, which builds seven Request objects of types SENT, RECEIVED and
 * ACCEPTED over two mirrored transactions between ARS and COP and stores them in mZeeps.
 * setInboxItems then lays out headers and requests in mItems, and that list goes to InboxAdapter
 * through refill. No data source is read, so each resume rebuilds the same ten rows.
 */
package com.zenmelor.app.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmelor.app.R;
import com.zenmelor.app.adapters.InboxAdapter;
import com.zenmelor.app.helpers.OnStartSwipeListener;
import com.zenmelor.app.model.Currency;
import com.zenmelor.app.model.Request;
import com.zenmelor.app.model.Transaction;

import java.util.ArrayList;
import java.util.Date;

@Deprecated
public class InboxFragment extends ProgressFragment implements OnStartSwipeListener {
    public static final String TAG = InboxFragment.class.getSimpleName();

    protected Request[] mZeeps = {};
    /**
     * Holds both String headers and Request rows, so any position may be either type.
     */
    protected ArrayList<Object> mItems = new ArrayList<>();
    protected RecyclerView mRecyclerView;
    private ItemTouchHelper mItemTouchHelper;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Inflate CONTENT and add it to the BASE_LAYOUT
        mRecyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_inbox, container, false);
        getInnerLinearLayout().addView(mRecyclerView);
        setupRecyclerView(getActivity(), mRecyclerView);

        // Return the BASE_LAYOUT (not the inflated view)
        return v;

    }

    @Override
    public void onStartSwipe(RecyclerView.ViewHolder viewHolder) {

    }

    private interface onLoadingDataListener {
        void onLoadingSuccess();
        void onLoadingError();
    }

    /**
     * Of the two callbacks only onLoadingSuccess is called, and it runs after mZeeps is filled but
     * before the rows are rebuilt.
     */
    private void loadData(onLoadingDataListener listener) {

        setLoadingVisibility(true);

        // Builds fixed sample data
        mZeeps = new Request[0];
        ArrayList<Request> zeeps = new ArrayList<>();

        Currency cn = new Currency();
        cn.setIso("ARS");
        cn.setName("Argentina Peso");
        Currency co = new Currency();
        co.setIso("COP");
        co.setName("Colombian Peso");
        // scn needs ARS and offers COP, sco the reverse; the same two Transaction objects are
        // shared by all seven requests.
        Transaction scn = new Transaction();
        scn.setCurrencyNeeded(cn);
        scn.setCurrencyOffered(co);
        scn.setUpdatedAt(new Date());
        Transaction sco = new Transaction();
        sco.setCurrencyNeeded(co);
        sco.setCurrencyOffered(cn);
        sco.setUpdatedAt(new Date());
        // SENT requests point from scn to sco, while RECEIVED and ACCEPTED ones point from sco to
        // scn.
        Request zSent1 = new Request();
        zSent1.setTransactionFrom(scn);
        zSent1.setTransactionTo(sco);
        zSent1.setType("SENT");
        zSent1.setId("S1");
        zeeps.add(zSent1);
        Request zSent2 = new Request();
        zSent2.setTransactionFrom(scn);
        zSent2.setTransactionTo(sco);
        zSent2.setType("SENT");
        zSent2.setId("S2");
        zeeps.add(zSent2);
        Request zSent3 = new Request();
        zSent3.setTransactionFrom(scn);
        zSent3.setTransactionTo(sco);
        zSent3.setType("SENT");
        zSent3.setId("S3");
        zeeps.add(zSent3);

        Request zReceived1 = new Request();
        zReceived1.setTransactionFrom(sco);
        zReceived1.setTransactionTo(scn);
        zReceived1.setType("RECEIVED");
        zReceived1.setId("R1");
        zeeps.add(zReceived1);
        Request zReceived2 = new Request();
        zReceived2.setTransactionFrom(sco);
        zReceived2.setTransactionTo(scn);
        zReceived2.setType("RECEIVED");
        zReceived2.setId("R2");
        zeeps.add(zReceived2);

        Request zAccepted1 = new Request();
        zAccepted1.setTransactionFrom(sco);
        zAccepted1.setTransactionTo(scn);
        zAccepted1.setType("ACCEPTED");
        zAccepted1.setId("A1");
        zeeps.add(zAccepted1);
        Request zAccepted2 = new Request();
        zAccepted2.setTransactionFrom(sco);
        zAccepted2.setTransactionTo(scn);
        zAccepted2.setType("ACCEPTED");
        zAccepted2.setId("A2");
        zeeps.add(zAccepted2);

        // Replaces the empty array set above with one sized exactly to the list, seven elements
        // here.
        mZeeps = zeeps.toArray(new Request[zeeps.size()]);

        // Both loading flags are cleared before the rows are built, so the indicator is off before
        // refill runs.
        setLoadingVisibility(false);
        setForcedLoadingVisibility(false);
        listener.onLoadingSuccess();
        setLoadingVisibility(false);
        setInboxItems();
        ((InboxAdapter) mRecyclerView.getAdapter()).refill(mItems);
    }

    /**
     * Splits mZeeps into three lists by type, keeping input order within each; a type matching
     * none of the cases is left out, and a null type makes the string switch throw
     * NullPointerException. With the data above the rows are header, S1, S2, S3, header, R1, R2,
     * header, A1, A2.
     */
    private void setInboxItems() {
        ArrayList<Request> zeepSentList = new ArrayList<>();
        ArrayList<Request> zeepReceivedList = new ArrayList<>();
        ArrayList<Request> zeepAcceptedList = new ArrayList<>();

        mItems = new ArrayList<>();

        for (Request zeep : mZeeps) {
            switch (zeep.getType()) {
                case "SENT":
                    zeepSentList.add(zeep);
                    break;
                case "RECEIVED":
                    zeepReceivedList.add(zeep);
                    break;
                case "ACCEPTED":
                    zeepAcceptedList.add(zeep);
                    break;
            }
        }
        // Each group is preceded by its header string
        mItems.add("Zeep sent");
        for (Request zeep : zeepSentList) {
            mItems.add(zeep);
        }
        mItems.add("Zeep received");
        for (Request zeep : zeepReceivedList) {
            mItems.add(zeep);
        }
        mItems.add("Message");
        for (Request zeep : zeepAcceptedList) {
            mItems.add(zeep);
        }
    }

    private void setupRecyclerView(FragmentActivity context, RecyclerView recyclerView) {
        mItems = new ArrayList<>();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context.getBaseContext()));
        // The adapter is given the list made on the line above; setInboxItems later builds a new
        // list, which reaches the adapter through refill.
        InboxAdapter mAdapter = new InboxAdapter(context, mItems, this);
        recyclerView.setAdapter(mAdapter);

        mItemTouchHelper = new ItemTouchHelper(mAdapter.getTouchCallback());
        mItemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity();

        // Both callbacks are empty; loadData handles the loading indicator itself.
        loadData(new onLoadingDataListener() {
            @Override
            public void onLoadingSuccess() {
            }

            @Override
            public void onLoadingError() {

            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
