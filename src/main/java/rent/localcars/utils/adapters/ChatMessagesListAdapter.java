/*
 * Shows chat messages in a RecyclerView, one card per message with its text and a relative
 * timestamp. The signed-in Firebase user is read once at construction. Messages whose sender id
 * matches that user's uid are pinned to the end edge and tinted red. Each position is its own view
 * type, so a holder is bound to only one position.
 */
package rent.localcars.utils.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import rent.localcars.R;
import rent.localcars.model.ChatMessage;

public class ChatMessagesListAdapter extends RecyclerView.Adapter<ChatMessagesListAdapter.ViewHolder> {
    private List<ChatMessage> mChatMessageList;
    private Context mContext;
    /**
     * Captured once in the constructor; a later sign-in or sign-out is not picked up by this
     * adapter.
     */
    FirebaseUser mFirebaseUser;

    static final String LOG_TAG = "ChatMessagesListAdapter";

    public ChatMessagesListAdapter(List<ChatMessage> chatMessageList, Context context) {
        mChatMessageList = chatMessageList;
        mContext = context;
        mFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView mMessageTextView;
        TextView mDateTextView;
        CardView mCardView;
        boolean mLoaded;

        public boolean isLoaded() {
            return mLoaded;
        }

        public void setLoaded(boolean loaded) {
            mLoaded = loaded;
        }


        ViewHolder(View view) {
            super(view);
            Log.d(LOG_TAG, "ViewHolder constructor");

            mCardView = view.findViewById(R.id.chat_item);
            mMessageTextView = view.findViewById(R.id.tv_chat_item_message);
            mDateTextView = view.findViewById(R.id.tv_chat_item_date);

            setLoaded(false);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder customised for an outgoing message is
        // never recycled for another row.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @NonNull
    @Override
    public ChatMessagesListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chat_item, parent, false);
        return new ChatMessagesListAdapter.ViewHolder(view);
    }


    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final ChatMessagesListAdapter.ViewHolder holder, int position) {

        ChatMessage chatMessage = mChatMessageList.get(position);
        holder.mMessageTextView.setText(chatMessage.getText());

        // Requires a signed-in user and a non-null sender id, since both are dereferenced here.
        if (mChatMessageList.get(position).getFromUserId().equals(mFirebaseUser.getUid())) {
            // Fresh wrap-content params replace the layout's own ones and pin the card to the
            // parent's end and right edges.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.mCardView.setLayoutParams(params);
            holder.mCardView.setCardBackgroundColor(mContext.getResources().getColor(R.color.colorMessageRed));
            Log.d(LOG_TAG, "?");
        }
        Calendar messageDate = Calendar.getInstance();
        // The stored time is treated as epoch milliseconds.
        messageDate.setTimeInMillis(mChatMessageList.get(position).getTime().get$date());
        Calendar today = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat;
        String pref = "";
        // The same calendar year and day of year means today, so only the time, e.g. "14:05", is
        // shown.
        if (messageDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && messageDate.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            // today
            simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            // Stepping today back one day lets the same year and day-of-year test catch yesterday
            // across a year boundary. On the first day of a year, the last day of the previous
            // year matches.
            today.add(Calendar.DATE, -1);
            if (messageDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                    && messageDate.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
                //yesterday
                simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                // A message from yesterday at 14:05 shows as "yesterday 14:05"; older ones use the
                // day.month.two-digit-year pattern.
                pref = "yesterday ";
            } else {
                // other
                simpleDateFormat = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault());

            }
        }

        // pref is empty except for yesterday's messages.
        holder.mDateTextView.setText(pref + simpleDateFormat.format(messageDate.getTimeInMillis()));
        holder.setLoaded(true);
    }

    @Override
    public int getItemCount() {
        return mChatMessageList.size();
    }
}
