/*
 * Renders a chat as a RecyclerView list whose items are either Message objects or String labels.
 * getItemViewType sorts each message into sent or received, and plain text or location. It does
 * this by comparing the sender with the local user read at construction and by checking the text
 * for the "[LOCATION]" marker. onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder sends each holder to one configure method per type. Each configure method fills
 * a relative timestamp, shows the top separator only on the first row, and reads the following
 * item to decide whether the bubble joins its neighbour. Location rows load a static map image and
 * report taps to an OnLocationMessageCallback, with the sender resolved from the chat caches.
 */
package com.zenmelor.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.helpers.Util;
import com.zenmelor.app.model.Chat;
import com.zenmelor.app.model.Message;
import com.zenmelor.app.model.User;
import com.zenmelor.app.ui.application.MainApp;

import java.util.Calendar;
import java.util.List;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {

    /**
     * No theme attribute is ever resolved into this value, so the resourceId that mBackground
     * reads is the field's initial value.
     */
    private final TypedValue mTypedValue = new TypedValue();
    private final User mUser;
    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; any item that is neither a Message nor a String yields -1.
     */
    private final int LABEL = 0;
    private final int RECEIVED = 1;
    private final int SENT = 2;
    private final int LOCATION_RECEIVED = 3;
    private final int LOCATION_SENT = 4;
    /**
     * Applied with setBackgroundResource to every inflated message row; on a View, a resource id
     * of 0 removes the background.
     */
    private int mBackground = mTypedValue.resourceId;
    /**
     * Mixes Message rows and String labels, indexed by adapter position; binding also reads the
     * item at position + 1.
     */
    private List<Object> mItems;
    private Context mContext;
    /**
     * May be null, in which case taps on map images do nothing.
     */
    private OnLocationMessageCallback onLocationMessageCallback = null;

    public ChatAdapter(Context context, List<Object> items, OnLocationMessageCallback onLocationMessageCallback) {
        mContext = context;
        mItems = items;
        // Only this user's id is used, compared in getItemViewType with each message's sender id
        // to choose between the sent and received types.
        mUser = ApplicationDataController.getInstance().getLocalUser();
        this.onLocationMessageCallback = onLocationMessageCallback;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (mItems.get(position) instanceof Message) {
            Message message = (Message) mItems.get(position);
            if (message.getUser().getId().equals(mUser.getId())) {
                // A null text also takes the location branch, just as text containing the marker
                // does.
                if (message.getMessage() != null && !message.getMessage().contains("[LOCATION]")) {
                    //TODO:Verify if there isn't a problem with the message in string
                    return SENT;
                } else {
                    return LOCATION_SENT;
                }
            } else {
                if (message.getMessage() != null && !message.getMessage().contains("[LOCATION]")) {
                    //TODO:Verify if there isn't a problem with the message in string
                    return RECEIVED;
                } else {
                    return LOCATION_RECEIVED;
                }
            }
        } else if (mItems.get(position) instanceof String) {
            return LABEL;
        } else {
            return -1;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflates with the adapter's own context; attachToRoot is false because RecyclerView adds
        // the row view to the parent itself, and the parent only supplies layout params.
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view;
        ViewHolder holder;

        switch (viewType) {
            case SENT:
                view = inflater.inflate(R.layout.fragment_chat_message_sent, parent, false);
                view.setBackgroundResource(mBackground);
                holder = new ViewHolderSent(view);
                break;
            case RECEIVED:
                view = inflater.inflate(R.layout.fragment_chat_message_received, parent, false);
                view.setBackgroundResource(mBackground);
                holder = new ViewHolderReceived(view);
                break;
            case LOCATION_SENT:
                view = inflater.inflate(R.layout.fragment_chat_message_location_sent, parent, false);
                view.setBackgroundResource(mBackground);
                holder = new ViewHolderLocationSent(view);
                break;
            case LOCATION_RECEIVED:
                view = inflater.inflate(R.layout.fragment_chat_message_location_received, parent, false);
                view.setBackgroundResource(mBackground);
                holder = new ViewHolderLocationReceived(view);
                break;
            case LABEL:
                holder = null;
                break;
            // A -1 type, or any other unlisted type, falls back to the plain sent-message layout.
            default:
                view = inflater.inflate(R.layout.fragment_chat_message_sent, parent, false);
                view.setBackgroundResource(mBackground);
                holder = new ViewHolderSent(view);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // RecyclerView records getItemViewType's result on each holder it creates, so the four
        // message casts below match the classes built in onCreateViewHolder.
        switch (holder.getItemViewType()) {
            case SENT:
                ViewHolderSent viewHolderSent = (ViewHolderSent) holder;
                configureViewHolderSent(viewHolderSent, position);
                break;
            case RECEIVED:
                ViewHolderReceived viewHolderReceived = (ViewHolderReceived) holder;
                configureViewHolderReceived(viewHolderReceived, position);
                break;
            case LOCATION_SENT:
                ViewHolderLocationSent viewHolderLocationSent = (ViewHolderLocationSent) holder;
                configureViewHolderLocationSent(viewHolderLocationSent, position);
                break;
            case LOCATION_RECEIVED:
                ViewHolderLocationReceived viewHolderLocationReceived = (ViewHolderLocationReceived) holder;
                configureViewHolderLocationReceived(viewHolderLocationReceived,position);
                break;
            case LABEL:
                // Do nothing
                break;
            default:
                ViewHolderReceived viewHolderDefault = (ViewHolderReceived) holder;
                configureViewHolderReceived(viewHolderDefault, position);
                break;
        }

    }

    private void configureViewHolderSent(ViewHolderSent holder, int position) {
        // The item at this position is a Message, because getItemViewType returned SENT for it.
        final Message message = (Message) mItems.get(position);
        if (message.getId() != null) {
            // Concatenating with "" stores the id's string form; when the id is null, the holder
            // keeps whatever value it already had.
            holder.mBoundString = message.getId() + "";
        }
        holder.MessageText.setText(message.getMessage());

        Calendar c = Calendar.getInstance();
        // Formats the creation time relative to now with no minimum resolution and abbreviated
        // units, so a message created five minutes earlier reads like "5 min. ago".
        CharSequence cs = DateUtils.getRelativeTimeSpanString(message.getCreatedAt().getTime(), c.getTimeInMillis(), 0L, DateUtils.FORMAT_ABBREV_RELATIVE);
        holder.MessageDate.setText(cs);

        // Only the row at adapter position 0 shows the leading separator.
        if (position == 0) {
            holder.InitialSeparator.setVisibility(View.VISIBLE);
        } else {
            holder.InitialSeparator.setVisibility(View.GONE);
        }


        // The separator is shown by default and hidden only when the next item has the same sender
        // id, and then the bubble switches to the single yellow drawable. Example: for items [m1
        // by A, m2 by A, m3 by B], m1 hides its separator while m2 and m3 keep theirs.
        holder.MessageSeparator.setVisibility(View.VISIBLE);
        // The bounds check stops the last row from reading past the end of the list, so that row
        // always keeps its separator.
        if (position + 1 < getItemCount()) {
            Message prev_message = (Message) mItems.get(position + 1);
            if (prev_message != null && prev_message.getUser().getId().equals(message.getUser().getId())) {
                holder.MessageSeparator.setVisibility(View.GONE);
                holder.MessageLayout.setBackgroundResource(R.drawable.sendbird_bg_chat_bubble_yellow_single);
            }
        }
    }

    /**
     * Same steps as configureViewHolderSent, but a same-sender neighbour switches the bubble to
     * the gray single drawable instead.
     */
    private void configureViewHolderReceived(ViewHolderReceived holder, int position) {
        final Message message = (Message) mItems.get(position);
        if (message.getId() != null) {
            holder.mBoundString = message.getId() + "";
        }
        holder.MessageText.setText(message.getMessage());

        Calendar c = Calendar.getInstance();
        CharSequence cs = DateUtils.getRelativeTimeSpanString(message.getCreatedAt().getTime(), c.getTimeInMillis(), 0L, DateUtils.FORMAT_ABBREV_RELATIVE);
        holder.MessageDate.setText(cs);

        if (position == 0) {
            holder.InitialSeparator.setVisibility(View.VISIBLE);
        } else {
            holder.InitialSeparator.setVisibility(View.GONE);
        }

        holder.MessageSeparator.setVisibility(View.VISIBLE);
        if (position + 1 < getItemCount()) {
            Message prev_message = (Message) mItems.get(position + 1);
            if (prev_message != null && prev_message.getUser().getId().equals(message.getUser().getId())) {
                holder.MessageSeparator.setVisibility(View.GONE);
                holder.MessageLayout.setBackgroundResource(R.drawable.sendbird_bg_chat_bubble_gray_single);
            }
        }
    }

    private void configureViewHolderLocationReceived(ViewHolderLocationReceived holder, final int position) {
        final Message message = (Message) mItems.get(position);
        if (message.getId() != null) {
            // ViewHolderLocationReceived declares no mBoundString of its own, so this writes the
            // field inherited from ViewHolder.
            holder.mBoundString = message.getId() + "";
        }

        // Util extracts the latitude and longitude strings from the message, and these go into the
        // static map URL that Picasso then loads.
        String latLocation = Util.getLatLocationMessage(message);
        String lngLocation = Util.getLngOfLocationMessage(message);
        String uriImage = Util.getStaticMap(this.mContext, latLocation, lngLocation, "", "");
        // Picasso loads asynchronously into imageMap using the application context from MainApp
        // rather than mContext, and rounds the corners with radius 30 and margin 0.
        Picasso.with(MainApp.getInstance().getApplicationContext()) // Context
                .load(uriImage).transform(new RoundedCornersTransformation(30, 0)) // load
                .into(holder.imageMap);                         // image

        Calendar c = Calendar.getInstance();
        CharSequence cs = DateUtils.getRelativeTimeSpanString(message.getCreatedAt().getTime(), c.getTimeInMillis(), 0L, DateUtils.FORMAT_ABBREV_RELATIVE);
        holder.MessageDate.setText(cs);

        if (position == 0) {
            holder.InitialSeparator.setVisibility(View.VISIBLE);
        } else {
            holder.InitialSeparator.setVisibility(View.GONE);
        }

        // Same neighbour rule as the text rows; both location row types use the gray single
        // bubble.
        holder.MessageSeparator.setVisibility(View.VISIBLE);
        if (position + 1 < getItemCount()) {
            Message prev_message = (Message) mItems.get(position + 1);
            if (prev_message != null && prev_message.getUser().getId().equals(message.getUser().getId())) {
                holder.MessageSeparator.setVisibility(View.GONE);
                holder.MessageLayout.setBackgroundResource(R.drawable.sendbird_bg_chat_bubble_gray_single);
            }
        }
        // Each bind sets a new listener that replaces the earlier one on a recycled holder, so a
        // tap always reports the message bound last.
        holder.imageMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onLocationMessageCallback != null) {
                    // The chat must be present in the chat hash (a remittance chat in its own hash)
                    // under the message's chat id. The participant whose id matches the sender,
                    // ignoring case, is passed on; otherwise user two is.
                    Chat chat = ApplicationDataController.getInstance().getChatHash().get(message.getChat().getId());
                    if (chat == null) chat = ApplicationDataController.getInstance().getChatRemittancesHash().get(message.getChat().getId());
                    // Example: a sender id "abc" matches a userOne id "ABC" under this
                    // case-insensitive check, so userOne is passed on.
                    if(message.getUser().getId().equalsIgnoreCase(chat.getUserOne().getId()))
                        onLocationMessageCallback.onLocationMessageReceivedClicked(message,chat.getUserOne());
                    else
                        onLocationMessageCallback.onLocationMessageReceivedClicked(message,chat.getUserTwo());
                }
            }
        });
    }

    /**
     * Mirrors configureViewHolderLocationReceived, except that taps are reported through
     * onLocationMessageSentClicked.
     */
    private void configureViewHolderLocationSent(ViewHolderLocationSent holder, final int position) {
        final Message message = (Message) mItems.get(position);
        if (message.getId() != null) {
            // ViewHolderLocationSent also lacks its own mBoundString, so the id string lands in
            // the ViewHolder base field.
            holder.mBoundString = message.getId() + "";
        }

        String latLocation = Util.getLatLocationMessage(message);
        String lngLocation = Util.getLngOfLocationMessage(message);
        String uriImage = Util.getStaticMap(this.mContext, latLocation, lngLocation, "", "");
        Picasso.with(MainApp.getInstance().getApplicationContext()) // Context
                .load(uriImage).transform(new RoundedCornersTransformation(30, 0)) // load
                .into(holder.imageMap);                         // image

        Calendar c = Calendar.getInstance();
        CharSequence cs = DateUtils.getRelativeTimeSpanString(message.getCreatedAt().getTime(), c.getTimeInMillis(), 0L, DateUtils.FORMAT_ABBREV_RELATIVE);
        holder.MessageDate.setText(cs);
        if (position == 0) {
            holder.InitialSeparator.setVisibility(View.VISIBLE);
        } else {
            holder.InitialSeparator.setVisibility(View.GONE);
        }


        holder.MessageSeparator.setVisibility(View.VISIBLE);
        if (position + 1 < getItemCount()) {
            Message prev_message = (Message) mItems.get(position + 1);
            if (prev_message != null && prev_message.getUser().getId().equals(message.getUser().getId())) {
                holder.MessageSeparator.setVisibility(View.GONE);
                holder.MessageLayout.setBackgroundResource(R.drawable.sendbird_bg_chat_bubble_gray_single);
            }
        }

        holder.imageMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onLocationMessageCallback != null) {
                    // Looks the chat up the same way as the received case: the regular chat hash
                    // first, then the remittance hash, both by the message's chat id.
                    Chat chat = ApplicationDataController.getInstance().getChatHash().get(message.getChat().getId());
                    if (chat == null) chat = ApplicationDataController.getInstance().getChatRemittancesHash().get(message.getChat().getId());
                    // Any sender id that does not match userOne, ignoring case, passes userTwo.
                    if(message.getUser().getId().equalsIgnoreCase(chat.getUserOne().getId()))
                        onLocationMessageCallback.onLocationMessageSentClicked(message,chat.getUserOne());
                    else
                        onLocationMessageCallback.onLocationMessageSentClicked(message,chat.getUserTwo());
                }
            }
        });
    }

    /**
     * Swaps the list without notifying, so the caller must notify RecyclerView itself before the
     * next layout reads the new contents.
     */
    public void setItems(List<Object> items) {
        mItems = items;
    }

    /**
     * Replaces the list and rebinds every visible row, because notifyDataSetChanged reports no
     * per-item changes.
     */
    public void refill(List<Object> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    /**
     * Replaces the list but marks only pos as changed, so every other position must hold the same
     * item in both lists.
     */
    public void itemChange(List<Object> items, int pos) {
        mItems = items;
        notifyItemChanged(pos);
    }

    /**
     * Holder for plain sent rows; its mView and mBoundString hide the same-named fields of
     * ViewHolder, so code that sees the holder as a ViewHolder reads the base copies.
     */
    public static class ViewHolderSent extends ViewHolder {

        public final View mView;
        public final TextView MessageText;
        private final LinearLayout MessageLayout;
        private final TextView MessageDate;
        private final View MessageSeparator;
        private final View InitialSeparator;
        public String mBoundString;

        public ViewHolderSent(View view) {
            super(view);
            mView = view;
            // Child views are looked up once here so that binding needs no findViewById; the
            // inflated layout must contain all of these ids with matching view classes.
            MessageLayout = (LinearLayout) view.findViewById(R.id.message_layout);
            MessageText = (TextView) view.findViewById(R.id.message_text);
            MessageDate = (TextView) view.findViewById(R.id.message_time);
            MessageSeparator = view.findViewById(R.id.message_separator);
            InitialSeparator = view.findViewById(R.id.initial_separator);
        }

    }

    /**
     * Same fields as ViewHolderSent, filled from the received-message layout.
     */
    public static class ViewHolderReceived extends ViewHolder {

        public final View mView;
        public final TextView MessageText;
        private final LinearLayout MessageLayout;
        private final TextView MessageDate;
        private final View MessageSeparator;
        private final View InitialSeparator;
        public String mBoundString;

        public ViewHolderReceived(View view) {
            super(view);
            mView = view;
            MessageLayout = (LinearLayout) view.findViewById(R.id.message_layout);
            MessageText = (TextView) view.findViewById(R.id.message_text);
            MessageDate = (TextView) view.findViewById(R.id.message_time);
            MessageSeparator = view.findViewById(R.id.message_separator);
            InitialSeparator = view.findViewById(R.id.initial_separator);
        }

    }

    /**
     * Location holders have no text view; the map image takes the message's place and is also the
     * click target.
     */
    public static class ViewHolderLocationReceived extends ViewHolder {

        public final View mView;
        private final LinearLayout MessageLayout;
        public final ImageView imageMap;
        private final TextView MessageDate;
        private final View MessageSeparator;
        private final View InitialSeparator;

        public ViewHolderLocationReceived(View view) {
            super(view);
            mView = view;
            MessageLayout = (LinearLayout) view.findViewById(R.id.message_layout);
            imageMap = (ImageView) view.findViewById(R.id.img_map);
            MessageDate = (TextView) view.findViewById(R.id.message_time);
            MessageSeparator = view.findViewById(R.id.message_separator);
            InitialSeparator = view.findViewById(R.id.initial_separator);

        }

    }

    public static class ViewHolderLocationSent extends ViewHolder {

        public final View mView;
        private final LinearLayout MessageLayout;
        public final ImageView imageMap;
        private final TextView MessageDate;
        private final View MessageSeparator;
        private final View InitialSeparator;

        public ViewHolderLocationSent(View view) {
            super(view);
            mView = view;
            MessageLayout = (LinearLayout) view.findViewById(R.id.message_layout);
            imageMap = (ImageView) view.findViewById(R.id.img_map);
            MessageDate = (TextView) view.findViewById(R.id.message_time);
            MessageSeparator = view.findViewById(R.id.message_separator);
            InitialSeparator = view.findViewById(R.id.initial_separator);
        }
    }

    /**
     * Base holder that every row type extends; it keeps the root view and an optional string form
     * of the message id.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public String mBoundString;

        public ViewHolder(View view) {
            super(view);
            mView = view;
        }

    }

    /**
     * Receives taps on map images with the tapped message and the chat participant matched to its
     * sender, or userTwo when userOne does not match.
     */
    public interface OnLocationMessageCallback {
        void onLocationMessageReceivedClicked(Message message, User user);

        void onLocationMessageSentClicked(Message message, User user);
    }

}
