/*
 * Shows an inbox list mixing section label Strings, Request items (sent, received, accepted) and
 * Chat items in one List<Object>, as an Android RecyclerView adapter. getItemViewType picks a view
 * type from each element's runtime class and, for requests, from the request's type string.
 * onCreateViewHolder inflates a layout per type, and onBindViewHolder hands off to one configure
 * method per type that fills names, Picasso avatars, user icons and relative dates and wires row
 * clicks to OfferProfileActivity or ChatActivity. The inner TouchHelperCallback lets sent rows
 * swipe left and received rows swipe both ways; a swipe removes the row at once, and the server
 * update and cache changes in ApplicationDataController happen only when the Snackbar closes
 * without Undo. The Context passed in is cast to Activity for Picasso, display metrics and
 * runOnUiThread.
 */
package com.zenmelor.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.design.widget.Snackbar;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.APIController;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.controllers.RequestController;
import com.zenmelor.app.helpers.CircleTransform;
import com.zenmelor.app.helpers.OnStartSwipeListener;
import com.zenmelor.app.helpers.ResourceFinder;
import com.zenmelor.app.helpers.TextHelper;
import com.zenmelor.app.model.Chat;
import com.zenmelor.app.model.Request;
import com.zenmelor.app.model.Status;
import com.zenmelor.app.model.User;
import com.zenmelor.app.ui.activities.ChatActivity;
import com.zenmelor.app.ui.activities.OfferProfileActivity;
import com.zenmelor.app.ui.application.MainApp;

import java.util.Calendar;
import java.util.List;

public class InboxAdapter extends RecyclerView.Adapter<InboxAdapter.ViewHolder> {
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; the five values must stay distinct or rows would get the wrong holder
     * class.
     */
    private final int LABEL = 0;
    private final int SENT = 1;
    private final int RECEIVED = 2;
    private final int ACCEPTED = 3;
    private final int CHAT = 4;

    /**
     * Its resourceId is read once in the constructor into mBackground, which is applied to every
     * inflated row.
     */
    private final TypedValue mTypedValue = new TypedValue();
    private int mBackground;
    /**
     * Backing list, stored by reference, so the caller's list and the adapter share changes. Order
     * matters: label rows decide their empty state from the element that follows them, and
     * accepted and chat rows raise their elevation when a String follows.
     */
    private List<Object> mItems;
    /**
     * Local user fetched once at construction; accepted and chat rows compare ids against it to
     * show the other party, and when it is null those rows skip the name, avatar, icon and last
     * message fields.
     */
    private final User mUser;
    private final TouchHelperCallback mCallback;
    private final OnStartSwipeListener mSwipeStartListener;
    private Context mContext;


    public InboxAdapter(Context context, List<Object> items, OnStartSwipeListener listener) {
        mSwipeStartListener = listener;
        mBackground = mTypedValue.resourceId;
        mContext = context;
        mItems = items;

        // The callback keeps a reference back to this adapter so swipes can remove and restore
        // items through getItem, onItemDismiss and onItemInsert.
        mCallback = new TouchHelperCallback(this, context);
        mUser = ApplicationDataController.getInstance().getLocalUser();
    }

    /**
     * Returns the single callback built in the constructor, meant for an ItemTouchHelper so swipe
     * gestures reach onSwiped and onChildDraw.
     */
    public TouchHelperCallback getTouchCallback() {
        return mCallback;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Besides the removal, marks rows from position onward as changed so they rebind; this matters
     * because a label row's empty panel depends on the element now following it.
     */
    public void removeItem(int position) {
        mItems.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, mItems.size());
    }

    /**
     * Returns the raw element; the swipe callback casts it to Request, so it is only called for
     * request rows.
     */
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Stays -1 when the element is neither Request, Chat nor String; -1 then falls to the
        // default branches of onCreateViewHolder and onBindViewHolder.
        int viewType = -1;
        if (mItems.get(position) instanceof Request) {
            // A switch on a String compares with equals, and a null type makes the switch throw
            // NullPointerException.
            switch (((Request) mItems.get(position)).getType()) {
                case "SENT": {
                    viewType = SENT;
                    break;
                }
                case "RECEIVED": {
                    viewType = RECEIVED;
                    break;
                }
                case "ACCEPTED": {
                    viewType = ACCEPTED;
                    break;
                }
            }
            // The only effect of this second switch is to turn an unmatched type into SENT; for
            // example a request whose type is "PENDING" leaves -1 after the first switch and
            // becomes SENT here.
            switch (viewType) {
                case SENT: {
                    viewType = SENT;
                    break;
                }
                case RECEIVED: {
                    viewType = RECEIVED;
                    break;
                }
                case ACCEPTED: {
                    viewType = ACCEPTED;
                    break;
                }
                default: {
                    viewType = SENT;
                    break;
                }
            }
        } else if (mItems.get(position) instanceof Chat) {
            viewType = CHAT;
        } else if (mItems.get(position) instanceof String) {
            viewType = LABEL;
        }

        return viewType;
    }

    /**
     * This method is to be called when you need to remove an item from list
     *
     * @param position item index to remove
     */
    public void onItemDismiss(int position) {
        mItems.remove(position);
        // Only the removal is notified; the swipe callback follows up with notifyDataSetChanged so
        // labels and elevations recompute.
        notifyItemRemoved(position);
    }

    /**
     * This method is to be called when you need to insert a request item in an position of your
     * choice.
     *
     * @param position the position where the item should be inserted in the list
     * @param object   the item to insert in the list
     */
    public void onItemInsert(int position, Object object) {
        // position must be between 0 and the list size or List.add throws
        // IndexOutOfBoundsException; undo reinserts at the index captured at swipe time, not next
        // to the item's former neighbours if the list changed since.
        mItems.add(position, object);
        notifyItemInserted(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        ViewHolder viewHolder;
        View view;
        switch (viewType) {
            case SENT: {
                view = inflater.inflate(R.layout.fragment_inbox_sent_item, parent, false);
                view.setBackgroundResource(mBackground);
                viewHolder = new ViewHolderSent(view);
                break;
            }
            case RECEIVED: {
                view = inflater.inflate(R.layout.fragment_inbox_received_item, parent, false);
                view.setBackgroundResource(mBackground);
                viewHolder = new ViewHolderReceived(view);
                break;
            }
            case ACCEPTED: {
                view = inflater.inflate(R.layout.fragment_inbox_accepted_item, parent, false);
                view.setBackgroundResource(mBackground);
                viewHolder = new ViewHolderAccepted(view);
                break;
            }
            case CHAT: {
                // Chat rows reuse the accepted row layout, which is why ViewHolderChat looks up
                // the same view ids as ViewHolderAccepted.
                view = inflater.inflate(R.layout.fragment_inbox_accepted_item, parent, false);
                view.setBackgroundResource(mBackground);
                viewHolder = new ViewHolderChat(view);
                break;
            }
            case LABEL: {
                view = inflater.inflate(R.layout.fragment_inbox_label, parent, false);
                view.setBackgroundResource(mBackground);
                viewHolder = new ViewHolderLabel(view);
                break;
            }
            default: {
                view = inflater.inflate(R.layout.fragment_inbox_sent_item, parent, false);
                view.setBackgroundResource(mBackground);
                viewHolder = new ViewHolderSent(view);
                break;
            }
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Switches on the type the holder was created with rather than recomputing it from the
        // item, so holder and configure method always agree.
        switch (holder.getItemViewType()) {
            case SENT: {
                final ViewHolderSent vHolderSent = (ViewHolderSent) holder;
                configureViewHolderSent(vHolderSent, position);
                break;
            }
            case RECEIVED: {
                final ViewHolderReceived vHolderReceived = (ViewHolderReceived) holder;
                configureViewHolderReceived(vHolderReceived, position);

                break;
            }
            case ACCEPTED: {
                final ViewHolderAccepted vHolderAccepted = (ViewHolderAccepted) holder;
                configureViewHolderAccepted(vHolderAccepted, position);
                break;
            }
            case CHAT: {
                final ViewHolderChat vHolderChat = (ViewHolderChat) holder;
                configureViewHolderChat(vHolderChat, position);
                break;
            }
            case LABEL: {
                final ViewHolderLabel vHolderLabel = (ViewHolderLabel) holder;
                configureViewHolderLabel(vHolderLabel, position);
                break;
            }
            default: {
                final ViewHolderSent vHolderSent = (ViewHolderSent) holder;
                configureViewHolderSent(vHolderSent, position);
                break;
            }
        }
    }

    private void configureViewHolderLabel(final ViewHolderLabel holder, final int position) {
        /*
        *  The empty item of labels is only seen when:
        *  - On Received label, there are no received zeeps
        *  - On Sent label, there are no sent zeeps
        *  - On Message label, there are no chats
        */
        holder.mEmptyItem.setVisibility(View.GONE);
        // The empty panel was hidden just above so a recycled holder that showed it for another
        // label does not keep it.
        String label = (String) mItems.get(position);
        holder.mBoundString = label;
        holder.mListLabel.setText(label);
        // The panel is shown when the label is the last element or when the next element is not a
        // Request; for example in ["Received", "Sent", request] the "Received" label shows its
        // empty text because a String follows it.
        if (position + 1 < mItems.size()) {
            if (!(mItems.get(position + 1) instanceof Request)) {
                holder.mEmptyItem.setVisibility(View.VISIBLE);
                // Text is chosen by a case-sensitive "Message" substring match first, then by
                // exact equality with the localized received-request label; any other label gets
                // the no-sent text.
                if (label.contains("Message")) {
                    holder.mEmptyLabel.setText(R.string.no_new_messages);
                } else if (label.equals(MainApp.getInstance().getApplicationContext().getString(
                        R.string.request_zeep_received))) {
                    holder.mEmptyLabel.setText(R.string.no_new_received_zeeps);
                } else {
                    holder.mEmptyLabel.setText(R.string.no_new_sent_zeeps);
                }
            }
        } else {
            holder.mEmptyItem.setVisibility(View.VISIBLE);
            if (label.contains("Message")) {
                holder.mEmptyLabel.setText(R.string.no_new_messages);
            } else if (label.equals(MainApp.getInstance().getApplicationContext().getString(
                    R.string.request_zeep_received))) {
                holder.mEmptyLabel.setText(R.string.no_new_received_zeeps);
            } else {
                holder.mEmptyLabel.setText(R.string.no_new_sent_zeeps);
            }
        }
    }

    private void configureViewHolderSent(final ViewHolderSent holder, final int position) {
        // Sent rows show the addressee (userTo) and the currencies of transactionTo.
        Request request = (Request) mItems.get(position);
        holder.mBoundString = request.getId();
        // Logs the bound request id under the "Zeep Sent" tag on each bind.
        Log.d("Zeep Sent", "requestId: " + request.getId());

        holder.zeepOfferedLabel.setText(request.getTransactionTo().getCurrencyOffered().getIso());
        holder.zeepNeededLabel.setText(request.getTransactionTo().getCurrencyNeeded().getIso());
        holder.zeepNameLabel.setText(TextHelper.capitalizeWord(request.getUserTo().getName()));
        // A null or empty image URL falls back to the default avatar; otherwise Picasso loads it
        // cropped by CircleTransform, using mContext cast to Activity.
        if (request.getUserTo().getImageUrl() != null && !request.
                getUserTo().getImageUrl().equals("")) {

            Picasso.with((Activity) mContext).load(request.getUserTo().getImageUrl())
                    .transform(new CircleTransform()).into(holder.zeepImage);
        } else {
            holder.zeepImage.setImageResource(R.drawable.ic_default_avatar);
        }
        //Icon
        int resource_id_type_user;
        // The user type icon is looked up by drawable name through ResourceFinder: one name for
        // juridic users, another for everyone else.
        if (request.getUserTo().isJuridicUser()) {
            resource_id_type_user = ResourceFinder.getResourceId("juridico_messages");
        } else {
            resource_id_type_user = ResourceFinder.getResourceId("persona_messages");
        }
        holder.typeUser.setImageResource(resource_id_type_user);

        Calendar now = Calendar.getInstance();
        // Relative time between the request's last update and now; a minimum resolution of 0 lets
        // the span go down to seconds, and FORMAT_ABBREV_ALL shortens the unit names.
        CharSequence timeAgoDateRequest = DateUtils.getRelativeTimeSpanString(request.getUpdatedAt().
                getTime(), now.getTimeInMillis(), 0, DateUtils.FORMAT_ABBREV_ALL);

        holder.zeepDate.setText(timeAgoDateRequest);

        // The listener reads mBoundString at click time, so it opens whichever request the
        // recycled holder was last bound to; IsSent tells OfferProfileActivity which kind of
        // request it is.
        holder.listItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intent = new Intent(context, OfferProfileActivity.class);
                intent.putExtra("RequestId", holder.mBoundString);
                intent.putExtra("IsSent", true);
                context.startActivity(intent);
            }
        });
    }

    private void configureViewHolderReceived(final ViewHolderReceived holder, final int position) {
        // Received rows show the sender (userFrom) and read currencies from transactionFrom
        // crosswise: its offered currency fills the needed label and its needed currency fills the
        // offered label.
        Request request = (Request) mItems.get(position);

        holder.mBoundString = request.getId();
        Log.d("Zeep Received", "requestId: " + request.getId());
        holder.zeepNeededLabel.setText(request.getTransactionFrom().getCurrencyOffered().getIso());
        holder.zeepOfferedLabel.setText(request.getTransactionFrom().getCurrencyNeeded().getIso());
        holder.zeepNameLabel.setText(TextHelper.capitalizeWord(request.getUserFrom().getName()));
        if (request.getUserFrom().getImageUrl() != null && !request.getUserFrom().
                getImageUrl().equals("")) {

            Picasso.with((Activity) mContext).load(request.getUserFrom().getImageUrl()).
                    transform(new CircleTransform()).into(holder.zeepImage);
        } else {
            holder.zeepImage.setImageResource(R.drawable.ic_default_avatar);
        }
        //Icon
        int resource_id_type_user;
        if (request.getUserFrom().isJuridicUser()) {
            resource_id_type_user = ResourceFinder.getResourceId("juridico_messages");
        } else {
            resource_id_type_user = ResourceFinder.getResourceId("persona_messages");
        }
        holder.typeUser.setImageResource(resource_id_type_user);

        Calendar now = Calendar.getInstance();
        CharSequence timeAgoDateRequest = DateUtils.getRelativeTimeSpanString(request.getUpdatedAt().getTime(),
                now.getTimeInMillis(), 0, DateUtils.FORMAT_ABBREV_ALL);
        holder.zeepDate.setText(timeAgoDateRequest);
        holder.listItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intent = new Intent(context, OfferProfileActivity.class);
                // Same as the sent click but flagged IsReceived instead of IsSent.
                intent.putExtra("RequestId", holder.mBoundString);
                intent.putExtra("IsReceived", true);
                context.startActivity(intent);
            }
        });
    }

    private void configureViewHolderAccepted(final ViewHolderAccepted holder, final int position) {
        Request request = (Request) mItems.get(position);
        holder.mBoundString = request.getId();
        // A String right after this row means it ends its section, so it gets an elevation of 10
        // pixels to stand out from the following label.
        if (position + 1 < mItems.size() && mItems.get(position + 1) instanceof String) {
            ViewCompat.setElevation(holder.listItem, 10);
        }
        Log.d("Zeep Accepted", "requestId: " + request.getId());

        // If either side of the request or the local user is null, the name, avatar, icon and
        // message keep whatever the recycled holder last showed; only the date and click are
        // refreshed.
        if (request.getUserFrom() != null && request.getUserTo() != null && mUser != null) {

            User user;
            // Shows the other party: when the local user is the sender the receiver is shown,
            // otherwise the sender.
            if (request.getUserFrom().getId().equals(mUser.getId())) {
                user = request.getUserTo();
            } else {
                user = request.getUserFrom();
            }
            holder.zeepLastMessageLabel.setText("mensaje");
            holder.zeepNameLabel.setText(TextHelper.capitalizeWord(user.getName()));

            if (user.getImageUrl() != null && !user.getImageUrl().
                    equals("")) {

                Picasso.with((Activity) mContext).load(user.getImageUrl()).
                        transform(new CircleTransform()).into(holder.zeepImage);
            } else {
                holder.zeepImage.setImageResource(R.drawable.ic_default_avatar);
            }
            //Icon
            int resource_id_type_user;
            if (user.isJuridicUser()) {
                resource_id_type_user = ResourceFinder.getResourceId("juridico_messages");
            } else {
                resource_id_type_user = ResourceFinder.getResourceId("persona_messages");
            }
            holder.typeUser.setImageResource(resource_id_type_user);

            // A null last message falls back to the default chat text; an empty string is shown as
            // is.
            if (request.getLastMessage() != null) {
                holder.zeepLastMessageLabel.setText(request.getLastMessage());
            } else {
                holder.zeepLastMessageLabel.setText(R.string.chat_default_message);
            }
        }

        Calendar now = Calendar.getInstance();
        CharSequence timeAgoDateRequest = DateUtils.getRelativeTimeSpanString(request.
                getUpdatedAt().
                getTime(), now.getTimeInMillis(), 0, DateUtils.FORMAT_ABBREV_ALL);
        holder.zeepDate.setText(timeAgoDateRequest);
        // The whole row opens ChatActivity keyed by the request id, unlike chat rows, which pass a
        // chat id.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intent = new Intent(context, ChatActivity.class);
                intent.putExtra("RequestId", holder.mBoundString);
                context.startActivity(intent);
            }
        });
    }

    private void configureViewHolderChat(final ViewHolderChat holder, final int position) {
        Chat chat = (Chat) mItems.get(position);
        holder.mBoundString = chat.getId();
        // Same end-of-section elevation rule as accepted rows.
        if (position + 1 < mItems.size() && mItems.get(position + 1) instanceof String) {
            ViewCompat.setElevation(holder.listItem, 10);
        }
        Log.d("Chat", "chatId: " + chat.getId());

        if (chat.getUserOne() != null && chat.getUserTwo() != null && mUser != null) {
            User user;
            // userOne and userTwo are compared the same way: whichever is not the local user is
            // shown.
            if (chat.getUserOne().getId().equals(mUser.getId())) {
                user = chat.getUserTwo();
            } else {
                user = chat.getUserOne();
            }

            holder.zeepLastMessageLabel.setText("mensaje");
            holder.zeepNameLabel.setText(TextHelper.capitalizeWord(user.getName()));

            if (user.getImageUrl() != null && !user.
                    getImageUrl().equals("")) {

                Picasso.with((Activity) mContext).load(user.getImageUrl()).
                        transform(new CircleTransform()).into(holder.zeepImage);
            } else {
                holder.zeepImage.setImageResource(R.drawable.ic_default_avatar);
            }
            //Icon
            int resource_id_type_user;
            if (user.isJuridicUser()) {
                resource_id_type_user = ResourceFinder.getResourceId("juridico_messages");
            } else {
                resource_id_type_user = ResourceFinder.getResourceId("persona_messages");
            }
            holder.typeUser.setImageResource(resource_id_type_user);

            // A null or empty message shows the default text; a message containing the
            // "[LOCATION]" marker is replaced by the localized location text instead of being
            // shown raw.
            if (chat.getLastMessage() != null && !chat.getLastMessage().equals("")) {
                if (!chat.getLastMessage().contains("[LOCATION]")) {
                    holder.zeepLastMessageLabel.setText(chat.getLastMessage());
                } else {
                    holder.zeepLastMessageLabel.setText(mContext.getString(R.string.chat_last_message_location));
                }
            } else {
                holder.zeepLastMessageLabel.setText(R.string.chat_default_message);
            }
        }
        Calendar now = Calendar.getInstance();
        CharSequence timeAgoDateRequest = DateUtils.getRelativeTimeSpanString(chat.getUpdatedAt().getTime(),
                now.getTimeInMillis(), 0, DateUtils.FORMAT_ABBREV_ALL);
        holder.zeepDate.setText(timeAgoDateRequest);
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intent = new Intent(context, ChatActivity.class);
                // Passes ChatId rather than RequestId so ChatActivity opens an existing chat.
                intent.putExtra("ChatId", holder.mBoundString);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Swaps the list reference and redraws everything; the touch callback keeps working because it
     * refers to this adapter, not to the list.
     */
    public void refill(List<Object> items) {
        this.mItems = items;
        this.notifyDataSetChanged();
    }

    /**
     * Base holder whose mBoundString holds the id of the bound request or chat, or the label text,
     * so click listeners can read the current binding at click time.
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
     * Child views are looked up once at creation; the sent and received layouts must both define
     * these ids.
     */
    public static class ViewHolderSent extends ViewHolder {
        public final TextView zeepNameLabel;
        public final TextView zeepNeededLabel;
        public final TextView zeepOfferedLabel;
        public final ImageView zeepImage;
        public final ImageView typeUser;
        public final TextView zeepDate;
        public final RelativeLayout listItem;
        public final View separator;

        public ViewHolderSent(View view) {
            super(view);
            zeepDate = (TextView) view.findViewById(R.id.zeepDate);
            listItem = (RelativeLayout) view.findViewById(R.id.list_item);
            separator = view.findViewById(R.id.separator);
            zeepImage = (ImageView) view.findViewById(R.id.zeepImage);
            typeUser = (ImageView) view.findViewById(R.id.imgTypeUser);
            zeepNameLabel = (TextView) view.findViewById(R.id.zeepNameLabel);
            zeepNeededLabel = (TextView) view.findViewById(R.id.zeepNeededLabel);
            zeepOfferedLabel = (TextView) view.findViewById(R.id.zeepOfferedLabel);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + zeepNameLabel.getText();
        }
    }

    /**
     * Same view ids as the sent holder, which lets both row layouts be filled the same way.
     */
    public static class ViewHolderReceived extends ViewHolder {
        public final TextView zeepNameLabel;
        public final TextView zeepOfferedLabel;
        public final TextView zeepNeededLabel;
        public final ImageView zeepImage;
        public final ImageView typeUser;
        public final TextView zeepDate;
        public final RelativeLayout listItem;
        public final View separator;

        public ViewHolderReceived(View view) {
            super(view);
            zeepDate = (TextView) view.findViewById(R.id.zeepDate);
            listItem = (RelativeLayout) view.findViewById(R.id.list_item);
            separator = view.findViewById(R.id.separator);
            zeepImage = (ImageView) view.findViewById(R.id.zeepImage);
            typeUser = (ImageView) view.findViewById(R.id.imgTypeUser);
            zeepNameLabel = (TextView) view.findViewById(R.id.zeepNameLabel);
            zeepNeededLabel = (TextView) view.findViewById(R.id.zeepNeededLabel);
            zeepOfferedLabel = (TextView) view.findViewById(R.id.zeepOfferedLabel);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + zeepNameLabel.getText();
        }
    }

    /**
     * Has a last-message label instead of the two currency labels of sent and received rows.
     */
    public static class ViewHolderAccepted extends ViewHolder {
        public final TextView zeepNameLabel;
        public final TextView zeepLastMessageLabel;
        public final ImageView zeepImage;
        public final ImageView typeUser;
        public final TextView zeepDate;
        public final RelativeLayout listItem;
        public final View separator;

        public ViewHolderAccepted(View view) {
            super(view);
            zeepDate = (TextView) view.findViewById(R.id.zeepDate);
            listItem = (RelativeLayout) view.findViewById(R.id.list_item);
            separator = view.findViewById(R.id.separator);
            zeepImage = (ImageView) view.findViewById(R.id.zeepImage);
            typeUser = (ImageView) view.findViewById(R.id.imgTypeUser);
            zeepNameLabel = (TextView) view.findViewById(R.id.zeepNameLabel);
            zeepLastMessageLabel = (TextView) view.findViewById(R.id.zeepLastMessageLabel);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + zeepNameLabel.getText();
        }
    }

    /**
     * Built on the accepted row layout, so its ids must match ViewHolderAccepted's.
     */
    public static class ViewHolderChat extends ViewHolder {
        public final TextView zeepNameLabel;
        public final TextView zeepLastMessageLabel;
        public final ImageView zeepImage;
        public final ImageView typeUser;
        public final TextView zeepDate;
        public final RelativeLayout listItem;
        public final View separator;

        public ViewHolderChat(View view) {
            super(view);
            zeepDate = (TextView) view.findViewById(R.id.zeepDate);
            listItem = (RelativeLayout) view.findViewById(R.id.list_item);
            separator = view.findViewById(R.id.separator);
            zeepImage = (ImageView) view.findViewById(R.id.zeepImage);
            typeUser = (ImageView) view.findViewById(R.id.imgTypeUser);
            zeepNameLabel = (TextView) view.findViewById(R.id.zeepNameLabel);
            zeepLastMessageLabel = (TextView) view.findViewById(R.id.zeepLastMessageLabel);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + zeepNameLabel.getText();
        }
    }

    public static class ViewHolderLabel extends ViewHolder {
        public final TextView mListLabel;
        public final LinearLayout mEmptyItem;
        public final TextView mEmptyLabel;

        public ViewHolderLabel(View view) {
            super(view);
            mListLabel = (TextView) view.findViewById(R.id.inboxSeparatorLabel);
            mEmptyItem = (LinearLayout) view.findViewById(R.id.emptyItem);
            // The empty label is searched inside the empty container, so the layout must nest
            // emptyLabel within emptyItem.
            mEmptyLabel = (TextView) mEmptyItem.findViewById(R.id.emptyLabel);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mListLabel.getText();
        }
    }

    /**
     * Inner class that also stores the adapter and context passed to its constructor; swipes on it
     * remove rows at once and defer the commit to a Snackbar's dismissal.
     */
    public class TouchHelperCallback extends ItemTouchHelper.Callback {

        /**
         * Alpha value of a fully opaque view
         */
        public static final float ALPHA_FULL = 1.0f;
        private final InboxAdapter mAdapter;
        private final Context mContext;
        private TouchHelperCallback INSTANCE;

        public TouchHelperCallback(InboxAdapter adapter, Context context) {
            mAdapter = adapter;
            mContext = context;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // getMovementFlags gives no drag direction for any row, so a long press does not start
            // a drag and onMove is not used to reorder items.
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        /**
         * Only sent and received rows are swipeable; for accepted, chat and label rows the result
         * stays 0.
         */
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Sent items swipe left only, received items swipe both ways, others not at all
            int dragFlags = 0;
            // makeMovementFlags packs the zero drag flags with the swipe flags; for example a
            // received row gets both LEFT and RIGHT, a sent row only LEFT.
            int swipeFlags;
            if (viewHolder instanceof ViewHolderSent) {
                swipeFlags = ItemTouchHelper.LEFT;
                dragFlags = makeMovementFlags(dragFlags, swipeFlags);
            } else if (viewHolder instanceof ViewHolderReceived) {
                swipeFlags = ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT;
                dragFlags = makeMovementFlags(dragFlags, swipeFlags);
            }

            return dragFlags;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
                              RecyclerView.ViewHolder target) {
            return true;
        }

        @Override
        public void onSwiped(final RecyclerView.ViewHolder viewHolder, int direction) {
            // A left swipe deletes a sent request or rejects a received one; because only sent and
            // received rows can swipe, the accepted branch below does not run for the rows this
            // adapter flags.
            if (direction == ItemTouchHelper.LEFT) {
                View view;
                // Stays empty unless the row is sent or received, in which case it holds the
                // Snackbar text.
                String message = "";

                if (viewHolder instanceof ViewHolderSent) {
                    view = ((ViewHolderSent) viewHolder).mView;
                    message = "The zeep has been deleted";
                } else if(viewHolder instanceof ViewHolderReceived) {
                    view = ((ViewHolderReceived) viewHolder).mView;
                    message = "The zeep has been rejected";
                } else {
                    view = ((ViewHolderAccepted) viewHolder).mView;
                }

                // Position and item are captured before removal so undo can put the same object
                // back at the same index.
                final int position = viewHolder.getAdapterPosition();
                final Request item = (Request) mAdapter.getItem(position);

                // Removes the row first, then refreshes the whole list so neighbouring labels
                // recompute their empty panel.
                mAdapter.onItemDismiss(position);
                mAdapter.notifyDataSetChanged();

                // The callback decides the outcome: timeout, swipe-away or replacement by a newer
                // Snackbar commits the change, while the Undo action has already reinserted the
                // row.
                Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG).setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        switch (event) {
                            case DISMISS_EVENT_TIMEOUT:
                            case DISMISS_EVENT_SWIPE:
                            case DISMISS_EVENT_CONSECUTIVE:
                                // The sent request is dropped from the request map, the sent map
                                // and the sent list, then marked with the status stored under key
                                // "CA" and pushed through RequestController.update.
                                if (viewHolder instanceof ViewHolderSent) {
                                    Request zeepSent = item;

                                    ApplicationDataController.getInstance().getRequestHash().
                                            remove(zeepSent.getId());
                                    ApplicationDataController.getInstance().getZeepSentHash().
                                            remove(zeepSent.getId());
                                    ApplicationDataController.getInstance().
                                            getZeepSent().remove(zeepSent);

                                    zeepSent.setStatus(ApplicationDataController.getInstance().
                                            getStatusHash().get("CA"));
                                    RequestController.update(zeepSent);
                                } else if(viewHolder instanceof ViewHolderReceived) {
                                    Request zeepReceived = item;

                                    // The same rejection event is logged twice, differing only in
                                    // the last argument.
                                    MainApp.getInstance().logFirebaseAnalyticsEvent("rejected",
                                            "Zeeps rechazados", "zeeps", "Zeeps");
                                    MainApp.getInstance().logFirebaseAnalyticsEvent("rejected",
                                            "Zeeps rechazados", "zeeps", "");

                                    // Mirrors the sent branch for received requests, using the
                                    // received list and map and the status stored under key "RE".
                                    ApplicationDataController.getInstance().
                                            getZeepReceived().remove(zeepReceived);
                                    ApplicationDataController.getInstance().
                                            getRequestHash().
                                            remove(zeepReceived.getId());
                                    ApplicationDataController.getInstance().
                                            getZeepReceivedHash().remove(zeepReceived.getId());
                                    zeepReceived.setStatus(ApplicationDataController.getInstance().
                                            getStatusHash().get("RE"));
                                    RequestController.update(zeepReceived);

                                }
                                break;
                            case DISMISS_EVENT_ACTION:
                                // mark as handled, do nothing else.
                                break;
                            // in every other case
                            default:
                                Request zeep = item;

                                break;
                        }
                    }
                }).setAction("Undo", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reinserts the captured item at its old index; the callback then sees
                        // DISMISS_EVENT_ACTION and does nothing more.
                        mAdapter.onItemInsert(position, item);
                        mAdapter.notifyDataSetChanged();
                    }
                });
                snackbar.show();

            } else if (direction == ItemTouchHelper.RIGHT) {
                View view;
                String type = "";
                if (viewHolder instanceof ViewHolderSent) {
                    view = ((ViewHolderSent) viewHolder).mView;
                    type = "SENT";
                } else if(viewHolder instanceof ViewHolderReceived) {
                    view = ((ViewHolderReceived) viewHolder).mView;
                    type = "RECEIVED";
                } else {
                    view = ((ViewHolderAccepted) viewHolder).mView;
                }

                final int position = viewHolder.getAdapterPosition();
                final Request item = (Request) mAdapter.getItem(position);
                // A final copy of the type so the Snackbar callback, the API listener and Undo can
                // restore it.
                final String originalType = type;

                mAdapter.onItemDismiss(position);
                mAdapter.notifyDataSetChanged();

                Snackbar snackbar = Snackbar.make(view, "The zeep will be accepted",
                        Snackbar.LENGTH_LONG).setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        switch (event) {
                            case DISMISS_EVENT_ACTION:
                                // mark as handled, do nothing else.
                                break;
                            case DISMISS_EVENT_SWIPE:
                            case DISMISS_EVENT_CONSECUTIVE:
                            case DISMISS_EVENT_TIMEOUT:
                                // Acceptance is committed only for received rows, through an
                                // asynchronous APIController call whose listener handles success
                                // and failure.
                                if (viewHolder instanceof ViewHolderReceived) {
                                    final Request zeep = item;
                                    APIController mApiController = new APIController(mContext);
                                    mApiController.acceptZeep(zeep, new APIController.AcceptZeepListener() {
                                        @Override
                                        public void onZeepAcceptEvent(String requestId) {
                                            MainApp.getInstance().logFirebaseAnalyticsEvent("accepted",
                                                    "Zeeps aceptados", "zeeps", "Zeeps");
                                            MainApp.getInstance().logFirebaseAnalyticsEvent("accepted",
                                                    "Zeeps aceptados", "zeeps", "");

                                            Request request = ApplicationDataController.getInstance()
                                                    .getZeepAcceptedHash().get(requestId);
                                            Chat chat = ApplicationDataController.getInstance()
                                                    .getChatHash().get(requestId);
                                            Intent intent = new Intent(mContext, ChatActivity.class);
                                            // Preference order: the cached chat's id, else
                                            // RequestId when the accepted request is cached, else
                                            // requestId passed as ChatId.
                                            if (chat != null) {
                                                intent.putExtra("ChatId", chat.getId());
                                            } else if (request != null) {
                                                // An accepted request with an empty chat id is only
                                                // logged; the chat is still opened with its request
                                                // id.
                                                if(request.getChatId().equals("")) {
                                                    Log.e("Chat null", "The request chat is null");
                                                }
                                                intent.putExtra("RequestId", requestId);
                                            } else {
                                                intent.putExtra("ChatId", requestId);
                                            }

                                            // Registers the request as accepted only if the
                                            // accepted map lacks it, replacing its entry in the
                                            // request map, before dropping it from the received
                                            // map and list.
                                            Request zeepAccepted = ApplicationDataController.getInstance()
                                                    .getZeepAcceptedHash().get(zeep.getId());
                                            if (zeepAccepted == null) {
                                                ApplicationDataController.getInstance().getRequestHash().
                                                        remove(zeep.getId());
                                                ApplicationDataController.getInstance().getRequestHash()
                                                        .put(zeep.getId(), zeep);
                                                ApplicationDataController.getInstance().getZeepAcceptedHash()
                                                        .put(zeep.getId(), zeep);
                                            }

                                            ApplicationDataController.getInstance().getZeepReceivedHash().
                                                    remove(zeep.getId());
                                            ApplicationDataController.getInstance().getZeepReceived().
                                                    remove(zeep);

                                            // Starts the chat with the adapter's context rather
                                            // than the swiped view's.
                                            mContext.startActivity(intent);
                                        }

                                        @Override
                                        public void onZeepAcceptError(String error) {
                                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    item.setType(originalType);
                                                    mAdapter.onItemInsert(position, item);
                                                    mAdapter.notifyDataSetChanged();
                                                }
                                            });
                                        }
                                    });
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }).setAction("Undo", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Undo restores the recorded type before reinserting, the same way the API
                        // error path does.
                        item.setType(originalType);
                        mAdapter.onItemInsert(position, item);
                        mAdapter.notifyDataSetChanged();
                    }
                });
                snackbar.show();
            }
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            Bitmap icon;
            Paint paint = new Paint();

            // Custom drawing happens only while swiping; other states go straight to the default
            // drawing at the end.
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE){

                // Display density scales the vector drawable into a bitmap, which drawBitmap then
                // fits into icon_dest.
                DisplayMetrics dm = new DisplayMetrics();
                ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);

                View itemView = viewHolder.itemView;
                float height = (float) itemView.getBottom() - (float) itemView.getTop();
                // The icon square is a third of the row height; for a 180 px row that gives 60 px,
                // with the icon 60 px in from the edge and 60 px from the top and bottom.
                float width = height / 3;

                RectF background = null;
                RectF icon_dest = null;

                // A positive dX means a rightward swipe: a green background from the row's left
                // edge to x = dX with the done icon near the left edge.
                if(dX > 0){
                    paint.setColor( Color.parseColor("#388E3C"));
                    background = new RectF((float) itemView.getLeft(), (float) itemView.getTop(), dX,(float) itemView.getBottom());
                    c.drawRect(background,paint);
                    VectorDrawableCompat vd = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_done_white_24px_new, null); ;
                    assert vd != null;
                    icon = Bitmap.createBitmap(Math.round(vd.getIntrinsicWidth() * dm.density), Math.round(vd.getIntrinsicHeight() * dm.density), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(icon);
                    vd.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    vd.draw(canvas);
                    icon_dest = new RectF((float) itemView.getLeft() + width ,(float) itemView.getTop() + width
                            ,(float) itemView.getLeft()+ 2*width,(float)itemView.getBottom() - width);
                    c.drawBitmap(icon,null,icon_dest , paint);

                } else {
                    // A leftward swipe paints red from right + dX to the right edge; received rows
                    // show the clear icon, all others the delete icon.
                    paint.setColor( Color.parseColor("#D32F2F"));
                    background = new RectF((float) itemView.getRight() + dX, (float) itemView.getTop(),(float) itemView.getRight(), (float) itemView.getBottom());
                    c.drawRect(background,paint);
                    VectorDrawableCompat vd;
                    if (viewHolder instanceof ViewHolderReceived) {
                        vd = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_clear_white_24px, null);
                    } else {
                        vd = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_delete_white_24px, null);
                    }
                    assert vd != null;
                    icon = Bitmap.createBitmap(Math.round(vd.getIntrinsicWidth() * dm.density), Math.round(vd.getIntrinsicHeight() * dm.density), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(icon);
                    vd.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    vd.draw(canvas);
                    // Mirrors the left-side placement: the icon spans from two thirds to one third
                    // of a row height in from the right edge.
                    icon_dest = new RectF((float) itemView.getRight() - 2*width, (float) itemView.getTop() + width,(float) itemView.getRight() - width,(float)itemView.getBottom() - width);
                    c.drawBitmap(icon,null,icon_dest , paint);
                }
            }

            // The default drawing runs after the background, so the translated row is drawn over
            // it and uncovers the colour and icon as it slides.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
        }

    }

}
