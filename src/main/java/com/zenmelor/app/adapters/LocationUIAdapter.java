/*
 * Lists Location entries as name and address rows, all with a single view type, and reports row
 * taps to a Util.OnItemClickListener with the tapped row's position. The constructor keeps the
 * given list itself, while setItems stores a copy of a new list. The Context passed to the
 * constructor is not stored.
 */
package com.zenmelor.app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmelor.app.R;
import com.zenmelor.app.helpers.Util;
import com.zenmelor.app.model.Location;

import java.util.ArrayList;
import java.util.List;

public class LocationUIAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Util.OnItemClickListener mOnItemClickListener;
    private List<Location> mDataset;

    @SuppressLint("MissingPermission")
    public LocationUIAdapter(List<Location> myDataset,
                             Util.OnItemClickListener onItemClickListener,
                             Context context) {
        mDataset = myDataset;
        mOnItemClickListener = onItemClickListener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {

        // Create a new view.
        View v = LayoutInflater.from(parent.getContext())
               .inflate(R.layout.location_item_list, parent, false);
        // Every row uses the same layout and holder class, in line with getItemViewType always
        // returning 1.
        return new ViewHolderItem(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Location location = mDataset.get(position);

        // Always true, because getItemViewType returns 1 for every position.
        if (getItemViewType(position) == 1) {
            ViewHolderItem holder = (ViewHolderItem) viewHolder;
            holder.textViewLocationName.setText(location.getName());
            holder.textViewLocationAddress.setText(location.getAddress());

            android.location.Location locationA = new android.location.Location("a");
            locationA.setLatitude(location.getLatitude());
            locationA.setLongitude(location.getLongitude());
        }
    }

    @Override
    public int getItemViewType(int position) {
       return 1;
    }

    @Override
    public int getItemCount() {

        return mDataset.size();
    }

    // Replaces the dataset with a copy of the given list
    public void setItems(List<Location> dataset) {
        mDataset = new ArrayList<Location>(dataset);
    }

    /**
     * An inner, non-static class so that onClick can reach the adapter's listener; each holder
     * registers itself as its row's click listener.
     */
    public class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView textViewLocationName;
        public TextView textViewLocationAddress;


        public ViewHolderItem(View view) {
            super(view);

            textViewLocationName = (TextView) view.findViewById(R.id.txt_location_name);
            textViewLocationAddress = (TextView) view.findViewById(R.id.txt_location_address);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                // getLayoutPosition gives the row's position in the latest layout pass; when no
                // listener was given, taps do nothing.
                mOnItemClickListener.onItemClicked(v, getLayoutPosition());
            }
        }
    }
}
