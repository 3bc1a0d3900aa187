/*
 * Displays a mixed inbox list of section-label strings, remittance requests and chats in a
 * RecyclerView, choosing each row's layout from the item's runtime class and, for requests, from
 * the request's type string. Binding fills each row from its item and from the locally stored
 * user, and tapping a row opens the profile or chat screen with the item's id. The inner touch
 * callback lets sent rows be swiped left and received rows be swiped either way. A swipe removes
 * the row at once, and only when the Snackbar closes without Undo does it update the shared
 * ApplicationDataController caches and send the status change or acceptance. The adapter, the
 * callback and the Snackbar closures all work on one item list and on the positions captured at
 * swipe time.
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
import com.zenmelor.app.ui.activities.ChatRemittanceActivity;
import com.zenmelor.app.ui.activities.PaidVerificationActivity;
import com.zenmelor.app.ui.activities.RemittanceProfileActivity;
import com.zenmelor.app.ui.application.MainApp;

import java.util.Calendar;
import java.util.List;

/**
 * Holds the item list by reference, so a caller that mutates that same list must notify the
 * adapter itself; refill swaps in a different list. The context must be an Activity, because the
 * Picasso loads, the swipe drawing and the accept-error path all cast it to one.
 */
public class InboxRemittancesAdapter extends RecyclerView.Adapter<InboxRemittancesAdapter.ViewHolder> {

    /**
     * View type ids returned by getItemViewType. They are constant variables, which is what lets
     * onCreateViewHolder and onBindViewHolder use them as switch case labels, so they must keep
     * literal initialisers.
     */
    private final int LABEL = 0;
    private final int SENT = 1;
    private final int RECEIVED = 2;
    private final int ACCEPTED = 3;
    private final int CHAT = 4;
    private final TypedValue mTypedValue = new TypedValue();

    private List<Object> mItems;

    /**
     * Local user, captured once at construction. Accepted and chat rows compare participant ids
     * against it to pick the other person, and when it is null those rows' name, avatar and
     * message are left unset.
     */
    private final User mUser;

    private Context mContext;
    /**
     * Background resource applied to every row inflated in onCreateViewHolder.
     */
    private int mBackground;
    /**
     * Created with this adapter and its context, and exposed through getTouchCallback so it can be
     * attached to an ItemTouchHelper.
     */
    private final TouchHelperCallback mCallback;
    private final OnStartSwipeListener mSwipeStartListener;

    public InboxRemittancesAdapter(Context context, List<Object> items,
                                   OnStartSwipeListener listener) {

        mSwipeStartListener = listener;

        mBackground = mTypedValue.resourceId;

        mContext = context;
        mItems = items;
        // The callback is an inner class, so besides the adapter passed here it can also reach
        // this instance's getContext.
        mCallback = new TouchHelperCallback(this, context);
        mUser = ApplicationDataController.getInstance().getLocalUser();
    }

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
     * Rebinds every row from the removed position onward, because label placeholders and row
     * elevation depend on each item's neighbour, and those neighbours shift with the indices. For
     * example, removing index 2 of five items leaves four and rebinds from index 2.
     */
    public void removeItem(int position) {
        mItems.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, mItems.size());
    }

    public Object getItem(int position){

        return mItems.get(position);
    }

    /**
     * Resolves the view type in two steps: the request's type string maps to an index, then the
     * index maps to a view type constant. Any other type string, such as an empty one, falls
     * through to SENT, while a null type throws because a switch on a null String raises
     * NullPointerException. Strings become labels and Chat objects become chats. Anything else
     * yields -1, which onCreateViewHolder and onBindViewHolder both handle through their sent-row
     * default.
     */
    @Override
    public int getItemViewType(int position) {
        int index = -1;
        int localType;
        if (mItems.get(position) instanceof Request) {

            switch (((Request) mItems.get(position)).getType()) {

                case "ACCEPTED":
                    index = 2;
                    break;
                case "RECEIVED":
                    index = 1;
                    break;
                case "SENT":
                    index = 0;
                    break;
            }
            switch (index) {
                case 0:
                    localType = SENT;
                    break;
                case 1:
                    localType = RECEIVED;
                    break;
                case 2:
                    localType = ACCEPTED;
                    break;
                default:
                    localType = SENT;
                    break;
            }
        } else if(mItems.get(position) instanceof Chat) {
            localType = CHAT;
        }

        else if(mItems.get(position) instanceof String){
            return LABEL;
        }
        else {
            return -1;
        }

        return localType;

    }

    /**
     * Unlike removeItem, this notifies only the removal; the swipe handlers follow it with
     * notifyDataSetChanged.
     */
    public void onItemDismiss(int position) {
        mItems.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Used by the Undo and accept-error paths to put a swiped request back at the index it had
     * when it was swiped.
     */
    public void onItemInsert(int position, Object item) {
        mItems.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * CHAT rows reuse the accepted layout, and ViewHolderChat looks up the same view ids in it. An
     * unknown type inflates the sent layout.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {

        View v;
        ViewHolder viewHolder;

        final LayoutInflater inflater = LayoutInflater.from(mContext);

        switch (viewType) {
            case LABEL:
                v = inflater.inflate(R.layout.fragment_inbox_label, parent, false);
                v.setBackgroundResource(mBackground);
                viewHolder = new ViewHolderLabel(v);
                break;
            case SENT:
                v = inflater.inflate(R.layout.fragment_inbox_sent_item, parent, false);
                v.setBackgroundResource(mBackground);
                viewHolder = new ViewHolderSent(v);
                break;
            case RECEIVED:
                v = inflater.inflate(R.layout.fragment_inbox_received_item, parent, false);
                v.setBackgroundResource(mBackground);
                viewHolder = new ViewHolderReceived(v);
                break;
            case ACCEPTED:
                v = inflater.inflate(R.layout.fragment_inbox_accepted_item, parent, false);
                v.setBackgroundResource(mBackground);
                viewHolder = new ViewHolderAccepted(v);
                break;
            case CHAT:
                v = inflater.inflate(R.layout.fragment_inbox_accepted_item, parent, false);
                v.setBackgroundResource(mBackground);
                viewHolder = new ViewHolderChat(v);
                break;
            default:
                v = inflater.inflate(R.layout.fragment_inbox_sent_item, parent, false);
                v.setBackgroundResource(mBackground);
                viewHolder = new ViewHolderSent(v);
                break;
        }
        return viewHolder;
    }

    /**
     * Dispatches on the holder's own view type rather than recomputing it from the item, so each
     * cast matches the holder class that onCreateViewHolder built for that type.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        switch (holder.getItemViewType()) {
            case LABEL:
                ViewHolderLabel viewHolderLabel = (ViewHolderLabel)holder;
                configureViewHolderLabel(viewHolderLabel,position);
                break;
            case SENT:
                ViewHolderSent viewHolderSent = (ViewHolderSent)holder;
                configureViewHolderSent(viewHolderSent,position);
                break;
            case RECEIVED:
                ViewHolderReceived viewHolderReceived = (ViewHolderReceived)holder;
                configureViewHolderReceived(viewHolderReceived,position);
                break;
            case ACCEPTED:
                ViewHolderAccepted viewHolderAccepted = (ViewHolderAccepted)holder;
                configureViewHolderAccepted(viewHolderAccepted,position);
                break;
            case CHAT:
                ViewHolderChat viewHolderChat = (ViewHolderChat)holder;
                configureViewHolderChat(viewHolderChat,position);
                break;
            default:
                ViewHolderSent viewHolderSentDefault = (ViewHolderSent)holder;
                configureViewHolderSent(viewHolderSentDefault,position);
                break;
        }
    }

    /**
     * Shows the section label and, beneath it, an empty placeholder when the section has no
     * requests. The placeholder is hidden first because the holder may be recycled from a row
     * where it was shown.
     */
    private void configureViewHolderLabel(final ViewHolderLabel holder, int position) {

        holder.mEmptyItem.setVisibility(View.GONE);

        String label = (String)mItems.get(position);

        holder.mBoundString = label;
        holder.mListLabel.setText(label);


        // The section counts as empty when the next item is not a Request, or when the label is
        // the last item. For [label A, label B, request], label A sees label B next and shows its
        // placeholder, while label B sees a request and keeps it hidden.
        if(position+1 < mItems.size()){
            if(!(mItems.get(position+1) instanceof Request)){
                holder.mEmptyItem.setVisibility(View.VISIBLE);

                // Chooses the placeholder text: a label containing "Message" gets the no-messages
                // text, a label equal to the received-requests string gets the no-received text,
                // and every other label gets the no-sent text.
                if(label.contains("Message")){
                    holder.mEmptyLabel.setText(R.string.no_new_messages);
                }
                else if(label.equals(MainApp.getInstance().getApplicationContext().getString(R.string.request_zeep_received))){
                    holder.mEmptyLabel.setText(R.string.no_new_received_zeeps);
                }
                else{
                    holder.mEmptyLabel.setText(R.string.no_new_sent_zeeps);
                }
            }
        }
        else{
            // The same placeholder choice, applied when the label is the final item and has no
            // next item to inspect.
            holder.mEmptyItem.setVisibility(View.VISIBLE);
            if(label.contains("Message")){
                holder.mEmptyLabel.setText(R.string.no_new_messages);
            }
            else if(label.equals(MainApp.getInstance().getApplicationContext().getString(R.string.request_zeep_received))){
                holder.mEmptyLabel.setText(R.string.no_new_received_zeeps);
            }
            else{
                holder.mEmptyLabel.setText(R.string.no_new_sent_zeeps);
            }
        }

    }

    /**
     * Fills a sent-request row from the recipient's side: the currencies come from
     * getTransactionTo, and the name, avatar and user-kind icon come from getUserTo.
     */
    private void configureViewHolderSent(final ViewHolderSent holder, int position) {


        Request request = (Request)mItems.get(position);

        // Stored on the holder because the click listener reads it at click time, so a recycled
        // holder opens the id of the item currently bound rather than one from an earlier bind.
        holder.mBoundString = request.getId();

        Log.d("Zeep Sent","requestId: " + request.getId());

        holder.zeepOfferedLabel.setText(request.getTransactionTo().getCurrencyOffered().getIso());
        holder.zeepNeededLabel.setText(request.getTransactionTo().getCurrencyNeeded().getIso());

        holder.zeepNameLabel.setText(TextHelper.capitalizeWord(request.getUserTo().getName()));

        // Only a non-null, non-empty URL goes to Picasso, which crops the image to a circle.
        // Otherwise the default avatar is set, which also replaces any image left over from a
        // recycled row.
        if(request.getUserTo().getImageUrl() != null && !request.getUserTo().getImageUrl().equals("")){
            Picasso.with((Activity)mContext)
                    .load(request.getUserTo().getImageUrl())
                    .transform(new CircleTransform())
                    .into(holder.zeepImage);
        }
        else{
            holder.zeepImage.setImageResource(R.drawable.ic_default_avatar);
        }

        int resource_id_type_user;
        // Looks the icon resource up by name through ResourceFinder; the juridic flag picks which
        // of the two names is used.
        if(request.getUserTo().isJuridicUser())
            resource_id_type_user = ResourceFinder.getResourceId("juridico_messages");
        else
            resource_id_type_user = ResourceFinder.getResourceId("persona_messages");

        holder.typeUser.setImageResource(resource_id_type_user);

        Calendar c = Calendar.getInstance();
        // Renders updatedAt relative to the current time with abbreviated units. A minimum
        // resolution of 0 lets spans under a minute appear, so an update 30 seconds ago is shown
        // in seconds rather than rounded to minutes.
        CharSequence cs = DateUtils.getRelativeTimeSpanString(request.getUpdatedAt().getTime(), c.getTimeInMillis(), 0, DateUtils.FORMAT_ABBREV_RELATIVE);
        holder.zeepDate.setText(cs);

        // Tapping opens the request profile with the bound id and the IsSent flag; received rows
        // pass IsReceived instead.
        holder.listItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = v.getContext();

                Intent intent;
                intent = new Intent(context, RemittanceProfileActivity.class);
                intent.putExtra("RequestId",holder.mBoundString);
                intent.putExtra("IsSent",true);

                context.startActivity(intent);
            }
        });


    }

    /**
     * Mirrors configureViewHolderSent from the sender's side: data comes from getTransactionFrom
     * and getUserFrom, and the click passes IsReceived.
     */
    private void configureViewHolderReceived(final ViewHolderReceived holder, int position) {

        Request request = (Request)mItems.get(position);

        holder.mBoundString = request.getId();

        Log.d("Zeep Received","requestId: " + request.getId());

        // The currencies are crossed here: the needed label shows the sender's offered currency,
        // and the offered label shows the sender's needed one.
        holder.zeepNeededLabel.setText(request.getTransactionFrom().getCurrencyOffered().getIso());
        holder.zeepOfferedLabel.setText(request.getTransactionFrom().getCurrencyNeeded().getIso());

        holder.zeepNameLabel.setText(TextHelper.capitalizeWord(request.getUserFrom().getName()));

        if(request.getUserFrom().getImageUrl() != null && !request.getUserFrom().getImageUrl().equals("")){
            Picasso.with((Activity)mContext)
                    .load(request.getUserFrom().getImageUrl())
                    .transform(new CircleTransform())
                    .into(holder.zeepImage);
        }
        else{
            holder.zeepImage.setImageResource(R.drawable.ic_default_avatar);
        }

        int resource_id_type_user;
        if(request.getUserFrom().isJuridicUser())
            resource_id_type_user = ResourceFinder.getResourceId("juridico_messages");
        else
            resource_id_type_user = ResourceFinder.getResourceId("persona_messages");

        holder.typeUser.setImageResource(resource_id_type_user);

        Calendar c = Calendar.getInstance();
        CharSequence cs = DateUtils.getRelativeTimeSpanString(request.getUpdatedAt().getTime(), c.getTimeInMillis(), 0, DateUtils.FORMAT_ABBREV_RELATIVE);
        holder.zeepDate.setText(cs);

        holder.listItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = v.getContext();

                Intent intent;
                intent = new Intent(context, RemittanceProfileActivity.class);
                intent.putExtra("RequestId",holder.mBoundString);
                intent.putExtra("IsReceived",true);

                context.startActivity(intent);
            }
        });

    }

    /**
     * Fills a chat-style row for an accepted request, showing whichever participant is not the
     * local user together with the request's last message.
     */
    private void configureViewHolderAccepted(final ViewHolderAccepted holder, int position) {

        Request request = (Request)mItems.get(position);

        holder.mBoundString = request.getId();

        //Poner elevacion si es el ultimo item de la lista
        if(position + 1 < mItems.size()){
            // Raises the row when the next item is a label string, meaning the row ends its
            // section. A row that is last in the whole list has no next item and gets no
            // elevation. For example, in [label, req, label] the req at index 1 is raised, while
            // in [label, req] it is not.
            if(mItems.get(position+1) instanceof String){
                ViewCompat.setElevation(holder.listItem, 10);
            }
        }

        Log.d("Zeep Accepted","requestId: " + request.getId());
        User user;
        // All three users must be present. Otherwise the name, avatar, icon and message keep
        // whatever the holder last showed.
        if(request.getUserFrom() != null && request.getUserTo() != null && mUser != null ) {

            // If the local user sent the request, the recipient is shown; otherwise the sender is
            // shown. With local id U, a request from U to V shows V, and a request from V to U
            // also shows V.
            if (request.getUserFrom().getId().equals(mUser.getId())) {
                user = request.getUserTo();
            } else {
                user = request.getUserFrom();
            }

            // Placeholder text, which the last-message step further down in this block always
            // replaces.
            holder.zeepLastMessageLabel.setText("mensaje");

            holder.zeepNameLabel.setText(TextHelper.capitalizeWord(user.getName()));

            if (user.getImageUrl() != null && !user.getImageUrl().equals("")) {
                Picasso.with((Activity) mContext)
                        .load(user.getImageUrl())
                        .transform(new CircleTransform())
                        .into(holder.zeepImage);
            } else {
                holder.zeepImage.setImageResource(R.drawable.ic_default_avatar);
            }

            int resource_id_type_user;
            if (user.isJuridicUser())
                resource_id_type_user = ResourceFinder.getResourceId("juridico_messages");
            else
                resource_id_type_user = ResourceFinder.getResourceId("persona_messages");

            holder.typeUser.setImageResource(resource_id_type_user);

            // Falls back to the default chat text only when the last message is null; an empty
            // string is shown as it is, unlike in chat rows.
            if (request.getLastMessage() != null) {
                holder.zeepLastMessageLabel.setText(request.getLastMessage());
            } else {
                holder.zeepLastMessageLabel.setText(R.string.chat_default_message);
            }
        }

        // The date is set even when the user block above is skipped, so updatedAt must be non-null
        // for every accepted request.
        Calendar c = Calendar.getInstance();
        CharSequence cs = DateUtils.getRelativeTimeSpanString(request.getUpdatedAt().getTime(), c.getTimeInMillis(), 0, DateUtils.FORMAT_ABBREV_RELATIVE);
        holder.zeepDate.setText(cs);

        // The listener is attached to the whole row view here, whereas sent and received rows
        // attach it to the inner list_item layout. The chat screen is opened with RequestId.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            final Context context = v.getContext();
            Intent intent = new Intent(context, ChatRemittanceActivity.class);
            intent.putExtra("RequestId", holder.mBoundString);

            context.startActivity(intent);
            }
        });

    }

    /**
     * Uses the same layout and counterpart logic as accepted rows, but for a Chat: the
     * participants are userOne and userTwo, and the click passes ChatId.
     */
    private void configureViewHolderChat(final ViewHolderChat holder, int position) {

        Chat chat = (Chat)mItems.get(position);

        holder.mBoundString = chat.getId();

        //Poner elevacion si es el ultimo item de la lista
        if(position + 1 < mItems.size()){
            if(mItems.get(position+1) instanceof String){
                ViewCompat.setElevation(holder.listItem, 10);
            }
        }

        Log.d("Chat","chatId: " + chat.getId());
        User user;
        if(chat.getUserOne() != null && chat.getUserTwo() != null && mUser != null ) {

            if (chat.getUserOne().getId().equals(mUser.getId())) {
                user = chat.getUserTwo();
            } else {
                user = chat.getUserOne();
            }

            holder.zeepLastMessageLabel.setText("mensaje");

            holder.zeepNameLabel.setText(TextHelper.capitalizeWord(user.getName()));

            if (user.getImageUrl() != null && !user.getImageUrl().equals("")) {
                Picasso.with((Activity) mContext)
                        .load(user.getImageUrl())
                        .transform(new CircleTransform())
                        .into(holder.zeepImage);
            } else {
                holder.zeepImage.setImageResource(R.drawable.ic_default_avatar);
            }

            int resource_id_type_user;
            if (user.isJuridicUser())
                resource_id_type_user = ResourceFinder.getResourceId("juridico_messages");
            else
                resource_id_type_user = ResourceFinder.getResourceId("persona_messages");

            holder.typeUser.setImageResource(resource_id_type_user);

            // A non-empty last message is shown unless it contains the location marker, in which
            // case the location text replaces it. A null or empty message gives the default chat
            // text.
            if(chat.getLastMessage() != null && !chat.getLastMessage().equals("")){

                if(!chat.getLastMessage().contains("[LOCATION]") ){
                    holder.zeepLastMessageLabel.setText(chat.getLastMessage());
                }
                else{
                    holder.zeepLastMessageLabel.setText(mContext.getString(R.string.chat_last_message_location));
                }
            }else{
                holder.zeepLastMessageLabel.setText(R.string.chat_default_message);
            }
        }

        Calendar c = Calendar.getInstance();
        CharSequence cs = DateUtils.getRelativeTimeSpanString(chat.getUpdatedAt().getTime(), c.getTimeInMillis(), 0, DateUtils.FORMAT_ABBREV_RELATIVE);
        holder.zeepDate.setText(cs);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = v.getContext();
                Intent intent = new Intent(context, ChatRemittanceActivity.class);
                intent.putExtra("ChatId", holder.mBoundString);

                context.startActivity(intent);
            }
        });

    }

    /**
     * Replaces the list reference rather than copying it, then rebinds everything; later edits
     * made to the passed list are seen by the adapter.
     */
    public void refill(List<Object> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    /**
     * Holds a section label and the placeholder shown under it when that section is empty.
     */
    public static class ViewHolderLabel extends ViewHolder {

        public final View mView;
        public final TextView mListLabel;

        public final LinearLayout mEmptyItem;
        public final TextView mEmptyLabel;
        public String mBoundString;

        public ViewHolderLabel(View view) {
            super(view);
            mView = view;
            mListLabel = (TextView) view.findViewById(R.id.inboxSeparatorLabel);

            mEmptyItem = (LinearLayout) view.findViewById(R.id.emptyItem);
            // The placeholder label is looked up inside emptyItem, so the layout must nest it
            // there.
            mEmptyLabel = (TextView) mEmptyItem.findViewById(R.id.emptyLabel);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mListLabel.getText();
        }
    }

    /**
     * Declares its own mView and mBoundString, which hide the base ViewHolder fields; code that
     * reaches them through the ViewHolderSent type uses these copies.
     */
    public static class ViewHolderSent extends ViewHolder {

        public final View mView;
        public final ImageView zeepImage;
        public final ImageView typeUser;
        public final TextView zeepNameLabel;
        public final TextView zeepNeededLabel;
        public final TextView zeepOfferedLabel;
        public final TextView zeepDate;
        public final View separator;
        public final RelativeLayout listItem;
        public String mBoundString;

        public ViewHolderSent(View view) {
            super(view);
            mView = view;
            zeepDate = (TextView) view.findViewById(R.id.zeepDate);
            listItem = (RelativeLayout) view.findViewById(R.id.list_item);
            separator = view.findViewById(R.id.separator);
            typeUser = (ImageView) view.findViewById(R.id.imgTypeUser);
            zeepImage = (ImageView) view.findViewById(R.id.zeepImage);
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
     * Has the same views as sent rows, but its mBoundString is the field inherited from
     * ViewHolder.
     */
    public static class ViewHolderReceived extends ViewHolder {

        public final View mView;
        public final ImageView zeepImage;
        public final ImageView typeUser;
        public final TextView zeepNameLabel;
        public final TextView zeepNeededLabel;
        public final TextView zeepOfferedLabel;
        public final TextView zeepDate;
        public final View separator;
        public final RelativeLayout listItem;

        public ViewHolderReceived(View view) {
            super(view);
            mView = view;
            zeepDate = (TextView) view.findViewById(R.id.zeepDate);
            listItem = (RelativeLayout) view.findViewById(R.id.list_item);
            separator = view.findViewById(R.id.separator);
            typeUser = (ImageView) view.findViewById(R.id.imgTypeUser);
            zeepImage = (ImageView) view.findViewById(R.id.zeepImage);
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
     * Adds the last-message label in place of the currency labels used by sent and received rows.
     */
    public static class ViewHolderAccepted extends ViewHolder {

        public final View mView;
        public final ImageView zeepImage;
        public final ImageView typeUser;
        public final TextView zeepNameLabel;
        public final TextView zeepLastMessageLabel;
        public final TextView zeepDate;
        public final View separator;
        public final RelativeLayout listItem;

        public ViewHolderAccepted(View view) {
            super(view);
            mView = view;
            zeepDate = (TextView) view.findViewById(R.id.zeepDate);
            listItem = (RelativeLayout) view.findViewById(R.id.list_item);
            separator = view.findViewById(R.id.separator);
            typeUser = (ImageView) view.findViewById(R.id.imgTypeUser);
            zeepImage = (ImageView) view.findViewById(R.id.zeepImage);
            zeepNameLabel = (TextView) view.findViewById(R.id.zeepNameLabel);
            zeepLastMessageLabel = (TextView) view.findViewById(R.id.zeepLastMessageLabel);

        }

        @Override
        public String toString() {
            return super.toString() + " '" + zeepNameLabel.getText();
        }
    }

    /**
     * Performs the same lookups as ViewHolderAccepted on the same inflated layout.
     * getMovementFlags gives it no swipe directions, since it is neither a sent nor a received
     * holder.
     */
    public static class ViewHolderChat extends ViewHolder {

        public final View mView;
        public final ImageView zeepImage;
        public final ImageView typeUser;
        public final TextView zeepNameLabel;
        public final TextView zeepLastMessageLabel;
        public final TextView zeepDate;
        public final View separator;
        public final RelativeLayout listItem;

        public ViewHolderChat(View view) {
            super(view);
            mView = view;
            zeepDate = (TextView) view.findViewById(R.id.zeepDate);
            listItem = (RelativeLayout) view.findViewById(R.id.list_item);
            separator = view.findViewById(R.id.separator);
            typeUser = (ImageView) view.findViewById(R.id.imgTypeUser);
            zeepImage = (ImageView) view.findViewById(R.id.zeepImage);
            zeepNameLabel = (TextView) view.findViewById(R.id.zeepNameLabel);
            zeepLastMessageLabel = (TextView) view.findViewById(R.id.zeepLastMessageLabel);

        }

        @Override
        public String toString() {
            return super.toString() + " '" + zeepNameLabel.getText();
        }
    }

    /**
     * Base holder for every row type; received, accepted and chat rows bind their id into the
     * mBoundString declared here.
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
     * Declared as an inner class rather than a static one, so it can call the adapter's
     * getContext. Within this class, its own mContext field shadows the adapter's.
     */
    public class TouchHelperCallback extends ItemTouchHelper.Callback {

        public static final float ALPHA_FULL = 1.0f;

        private final InboxRemittancesAdapter mAdapter;
        private final Context mContext;
        private TouchHelperCallback INSTANCE;

        public TouchHelperCallback(InboxRemittancesAdapter adapter, Context context){
            mAdapter = adapter;
            mContext = context;
        }

        /**
         * Long-press drag is enabled, but getMovementFlags returns zero drag flags for every
         * holder, so no row can be dragged.
         */
        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        /**
         * Sent rows swipe left only, received rows swipe left or right, and labels, accepted rows
         * and chat rows cannot be swiped at all. Because only these two holder kinds can move,
         * onSwiped only ever receives a sent or a received row.
         */
        @Override
        public int getMovementFlags(RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder) {


            int swipeFlags;
            int dragFlags;

            if (viewHolder instanceof ViewHolderSent) {
                dragFlags = 0;
                swipeFlags = ItemTouchHelper.LEFT;

                return makeMovementFlags(dragFlags, swipeFlags);
            }else if (viewHolder instanceof ViewHolderReceived) {
                dragFlags = 0;
                swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;

                return makeMovementFlags(dragFlags, swipeFlags);

            } else {
                dragFlags = 0;
                swipeFlags = 0;

                return makeMovementFlags(dragFlags, swipeFlags);
            }

        }

        @Override
        public boolean onMove(RecyclerView recyclerView,
                              RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            return true;
        }

        /**
         * A swipe removes the row immediately and shows a Snackbar. The real change is committed
         * only when the Snackbar closes by timeout, by a swipe or by a newer Snackbar, while Undo
         * puts the item back. Both directions capture the position and the item before removal so
         * the closures can restore them.
         */
        @Override
        public void onSwiped(final RecyclerView.ViewHolder viewHolder, int direction) {
            // Remove swiped item from list and notify the RecyclerView

            if(direction == ItemTouchHelper.LEFT){

                String message = "";
                View view;

                // Left swipe deletes a sent zeep or rejects a received one
                if (viewHolder instanceof ViewHolderSent) {
                    message = "The zeep has been deleted";
                    view = ((ViewHolderSent)viewHolder).mView;
                } else if (viewHolder instanceof ViewHolderReceived) {
                    message = "The zeep has been rejected";
                    view = ((ViewHolderReceived)viewHolder).mView;
                } else {
                    view = ((ViewHolderAccepted)viewHolder).mView;
                }

                // Read before the item is dismissed, since afterwards this index belongs to the
                // following row; Undo re-inserts at this same index.
                final int position = viewHolder.getAdapterPosition();
                final Request item = (Request)mAdapter.getItem(position);


                mAdapter.onItemDismiss(position);
                // A full rebind after the removal also refreshes label rows, whose empty
                // placeholder depends on the item that now follows them.
                mAdapter.notifyDataSetChanged();

                Snackbar.make(view, message, Snackbar.LENGTH_LONG)
                        .setCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                // When the Snackbar closes through Undo or is dismissed manually,
                                // the event falls into default and nothing is committed, so the
                                // undo listener alone restores the item.
                                switch (event) {

                                    case DISMISS_EVENT_SWIPE:
                                    case DISMISS_EVENT_TIMEOUT:
                                    case DISMISS_EVENT_CONSECUTIVE:

                                        // Commit for a sent request: remove it from the request
                                        // and sent caches, set the status stored under key CA, and
                                        // push it through RequestController.update.
                                        if(viewHolder instanceof ViewHolderSent){

                                            Request request = item;
                                            ApplicationDataController.getInstance().getRequestHash().remove(request.getId());
                                            ApplicationDataController.getInstance().getRemittancesSentHash().remove(request.getId());
                                            ApplicationDataController.getInstance().getRemittancesSent().remove(request);
                                            request.setStatus(ApplicationDataController.getInstance().getStatusHash().get("CA"));
                                            RequestController.update(request);


                                        }else if(viewHolder instanceof ViewHolderReceived){

                                            // Commit for a received request: log the rejection to
                                            // analytics twice with different last arguments,
                                            // remove it from the received and request caches, and
                                            // send the status stored under key RE.
                                            Request request = item;
                                            MainApp.getInstance().logFirebaseAnalyticsEvent("rejected","Zeeps rechazados","zeeps","Zeeps");
                                            MainApp.getInstance().logFirebaseAnalyticsEvent("rejected","Zeeps rechazados","zeeps","");

                                            ApplicationDataController.getInstance().getRemittancesReceived().remove(request);
                                            ApplicationDataController.getInstance().getRequestHash().remove(request.getId());
                                            ApplicationDataController.getInstance().getRemittancesReceivedHash().remove(request.getId());
                                            request.setStatus(ApplicationDataController.getInstance().getStatusHash().get("RE"));
                                            RequestController.update(request);

                                        }

                                        break;
                                    default:

                                        Request request = item;
                                        break;

                                }
                            }
                        })
                        .setAction("Undo", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Restores the item at its old index. The removal was never
                                // committed, so the caches still hold the item.
                                mAdapter.onItemInsert(position, item);
                                mAdapter.notifyDataSetChanged();

                            }
                        })
                        .show();
            }else if(direction == ItemTouchHelper.RIGHT){

                // A right swipe is allowed only for paid-verified local users. Other users get the
                // row redrawn in place and are sent to PaidVerificationActivity.
                if(ApplicationDataController.getInstance().getLocalUser().isPaidVerified()){
                    String message = "The zeep will be accepted";
                    final String type;
                    View view;

                    // Keep the type so it can be restored on undo or error
                    if (viewHolder instanceof ViewHolderSent) {
                        type = "SENT";
                        view = ((ViewHolderSent)viewHolder).mView;
                    } else if (viewHolder instanceof ViewHolderReceived) {
                        type = "RECEIVED";
                        view = ((ViewHolderReceived)viewHolder).mView;
                    } else {
                        type = "";
                        view = ((ViewHolderAccepted)viewHolder).mView;
                    }

                    final int position = viewHolder.getAdapterPosition();
                    final Request item = (Request)mAdapter.getItem(position);


                    mAdapter.onItemDismiss(position);
                    mAdapter.notifyDataSetChanged();

                    Snackbar.make(view, message, Snackbar.LENGTH_LONG)
                            .setCallback(new Snackbar.Callback() {
                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    switch (event) {

                                        case DISMISS_EVENT_SWIPE:
                                        case DISMISS_EVENT_TIMEOUT:
                                        case DISMISS_EVENT_CONSECUTIVE:

                                            // Only received requests are accepted here; a sent row
                                            // cannot reach this branch because its swipe flags
                                            // allow left only.
                                            if(viewHolder instanceof ViewHolderReceived){

                                                Request request = item;
                                                // The API call is made only after the Snackbar
                                                // closes, and the listener decides what happens
                                                // next: success opens the chat, and failure puts the
                                                // row back.
                                                new APIController(mContext).acceptRemittanceZeep(request, new APIController.AcceptZeepListener() {
                                                    @Override
                                                    public void onZeepAcceptEvent(String chatOrRequest) {

                                                        Request request = item;
                                                        MainApp.getInstance().logFirebaseAnalyticsEvent("accepted","Zeeps aceptados","zeeps","Zeeps");
                                                        MainApp.getInstance().logFirebaseAnalyticsEvent("accepted","Zeeps aceptados","zeeps","");
                                                        // The returned id may name either an accepted
                                                        // request or a chat, so both caches are checked. A
                                                        // chat hit opens the screen by ChatId, an
                                                        // accepted-request hit opens it by RequestId
                                                        // (logging when that request's chatId is empty), and
                                                        // no hit treats the id as a chat id.
                                                        Request requestAccepted = (Request) ApplicationDataController.getInstance().getRemittancesAcceptedHash().get(chatOrRequest);
                                                        Chat chat = (Chat) ApplicationDataController.getInstance().getChatRemittancesHash().get(chatOrRequest);
                                                        Intent intent = new Intent(mContext, ChatRemittanceActivity.class);

                                                        if(chat != null){
                                                            intent.putExtra("ChatId", chat.getId());
                                                        }
                                                        else if(requestAccepted != null){

                                                            if(requestAccepted.getChatId().equals("")){

                                                                Log.e("Chat null","The request chat is null");
                                                            }

                                                            intent.putExtra("RequestId", chatOrRequest);
                                                        }else{
                                                            intent.putExtra("ChatId", chatOrRequest);
                                                        }

                                                        // Re-reads the accepted cache using the swiped
                                                        // request's own id. If the request is absent, it is
                                                        // stored in both the request cache and the accepted
                                                        // cache under that id; removing before putting
                                                        // simply replaces any existing request-cache entry.
                                                        requestAccepted = (Request) ApplicationDataController.getInstance().getRemittancesAcceptedHash().get(request.getId());
                                                        if(requestAccepted == null){
                                                            ApplicationDataController.getInstance().getRequestHash().remove(request.getId());
                                                            ApplicationDataController.getInstance().getRequestHash().put(request.getId(),request);
                                                            ApplicationDataController.getInstance().getRemittancesAcceptedHash().put(request.getId(),request);
                                                        }

                                                        // Whichever way the id resolved, the request leaves
                                                        // the received caches before the chat screen opens.
                                                        ApplicationDataController.getInstance().getRemittancesReceivedHash().remove(request.getId());
                                                        ApplicationDataController.getInstance().getRemittancesReceived().remove(request);
                                                        mContext.startActivity(intent);



                                                    }

                                                    @Override
                                                    public void onZeepAcceptError(String error) {

                                                        ((Activity)mContext).runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {

                                                                // Restores the row on the UI thread, since adapter
                                                                // notifications must run there. The saved type is
                                                                // set back first so getItemViewType shows the item
                                                                // as a received row again.
                                                                item.setType(type);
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
                            })
                            .setAction("Undo", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Setting the saved type back makes getItemViewType choose the
                                    // same row kind when the item is re-inserted.
                                    item.setType(type);
                                    mAdapter.onItemInsert(position, item);
                                    mAdapter.notifyDataSetChanged();

                                }
                            })
                            .show();
                }
                else{
                    // Rebinds the swiped position so the row returns on screen instead of staying
                    // swiped away.
                    mAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
                    getContext().startActivity(new Intent(getContext(), PaidVerificationActivity.class));
                }

            }
        }

        /**
         * Draws the swipe backdrop: a coloured strip from the row edge to the swipe offset, plus
         * an icon in a square one third of the row height, inset one third of that height from the
         * edge. A row 90 px tall gives width 30, so the icon fills 30 to 60 px from the edge and
         * 30 to 60 px from the top.
         */
        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                // Paint a coloured background with an icon behind the swiped item


                DisplayMetrics dm = new DisplayMetrics();
                ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
                View itemView = viewHolder.itemView;

                float heigth = (float) (itemView.getBottom() - itemView.getTop());
                float width = heigth / 3;
                Bitmap icon;
                Paint p = new Paint();

                // A positive dX is a right swipe, the accept direction; a zero or negative dX
                // draws the left-swipe strip instead.
                if (dX > 0) {

                    p.setColor(Color.parseColor("#388E3C"));
                    // The strip runs from the row's left edge to x equal to dX, so it grows as the
                    // row slides.
                    RectF background = new RectF((float) itemView.getLeft(), (float) itemView.getTop(), dX, (float) itemView.getBottom());
                    c.drawRect(background, p);
                    VectorDrawableCompat vector = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_done_white_24px_new, null);
                    assert vector != null;

                    // Rasterises the vector into an ARGB bitmap of its intrinsic size times the
                    // display density, which is then scaled into icon_dest when drawn. For
                    // example, an intrinsic size of 24 by 24 at density 2 gives a 48 by 48 bitmap
                    // drawn into a 30 px square.
                    icon = Bitmap.createBitmap(Math.round(vector.getIntrinsicWidth() * dm.density),
                            Math.round(vector.getIntrinsicHeight() * dm.density),
                            Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(icon);
                    vector.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    vector.draw(canvas);

                    RectF icon_dest = new RectF((float) itemView.getLeft() + width, (float) itemView.getTop() + width, (float) itemView.getLeft() + 2 * width, (float) itemView.getBottom() - width);
                    c.drawBitmap(icon, null, icon_dest, p);
                } else {

                    p.setColor(Color.parseColor("#D32F2F"));
                    // The strip spans from right plus dX, where dX is negative, to the right edge.
                    // For example, dX of -120 on a row ending at 1080 fills 960 to 1080.
                    RectF background = new RectF((float) itemView.getRight() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
                    c.drawRect(background, p);

                    VectorDrawableCompat vector;
                    // Received rows show the reject icon and sent rows show the delete icon,
                    // matching the left-swipe Snackbar messages.
                    if(viewHolder instanceof ViewHolderReceived)
                        vector = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_clear_white_24px, null);
                    else
                        vector = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_delete_white_24px, null);

                    assert vector != null;

                    icon = Bitmap.createBitmap(Math.round(vector.getIntrinsicWidth() * dm.density) ,
                            Math.round(vector.getIntrinsicHeight() * dm.density),
                            Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(icon);
                    vector.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    vector.draw(canvas);
                    RectF icon_dest = new RectF((float) itemView.getRight() - 2 * width, (float) itemView.getTop() + width, (float) itemView.getRight() - width, (float) itemView.getBottom() - width);
                    c.drawBitmap(icon, null, icon_dest, p);
                }
            }
            // Always called, so the framework still translates the row by dX and dY after the
            // backdrop is drawn.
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
