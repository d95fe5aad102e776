/*
 * Lists feedback entries in a RecyclerView. Each row shows the rated car's first image and its
 * make, model and engine, one user's photo and name, the star rating, the date and the text. The
 * type passed to the constructor picks which user appears: 0 shows the feedback's author, and any
 * other value shows the user it is about. Car images load from the server URL resource plus the
 * image path, and user photos load from the URL stored on the user. Glide circle-crops both and
 * shows a placeholder while they load.
 */
package rent.localcars.utils.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.text.DateFormat;
import java.util.List;

import rent.localcars.R;
import rent.localcars.model.Car;
import rent.localcars.model.Feedback;
import rent.localcars.model.Image;
import rent.localcars.model.User;

public class FeedbackListAdapter extends RecyclerView.Adapter<FeedbackListAdapter.ViewHolder> {
    private List<Feedback> mFeedbackList;
    private Context mContext;
    /**
     * 0 selects getUserBy for each row; every other value selects getUserFor.
     */
    private int mType;

    public FeedbackListAdapter(List<Feedback> feedbackList, Context context, int type) {
        mFeedbackList = feedbackList;
        mContext = context;
        mType = type;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView mCarImageView;
        private ImageView mUserImageView;
        private TextView mModelTextView;
        private TextView mUserTextView;
        private RatingBar mRatingBar;
        private TextView mTimeTextView;
        private TextView mFeedbackTextView;
        boolean mLoaded;

        ViewHolder(View view) {
            super(view);
            mCarImageView = view.findViewById(R.id.iv_feedback_car_pic);
            mUserImageView = view.findViewById(R.id.iv_feedback_user_pic);
            mModelTextView = view.findViewById(R.id.tv_feedback_model);
            mUserTextView = view.findViewById(R.id.tv_feedback_user);
            mRatingBar = view.findViewById(R.id.rb_feedack);
            mTimeTextView = view.findViewById(R.id.tv_feedback_time);
            mFeedbackTextView = view.findViewById(R.id.tv_feedback_text);
            setLoaded(false);
        }

        public boolean isLoaded() {
            return mLoaded;
        }

        public void setLoaded(boolean loaded) {
            mLoaded = loaded;
        }
    }

    @NonNull
    @Override
    public FeedbackListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.feedback_list_item, parent, false);
        return new FeedbackListAdapter.ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // The list must be non-null; an empty list gives no rows.
        return mFeedbackList.size();
    }

    /**
     * Replaces the entry at position in the list the adapter reads. No change notification is sent
     * here, so the row updates when that position is next bound.
     */
    public void setItem(int position, Feedback feedback) {
        mFeedbackList.set(position, feedback);

    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Feedback feedback = mFeedbackList.get(position);
        Car car = feedback.getCar();
        User user;
        if (mType == 0) {
            user = feedback.getUserBy();
        } else {
            user = feedback.getUserFor();
        }
        // Without a car, the car image and model text are left as the layout provides them.
        if (car != null) {
            List<Image> images = car.getImages();
            if (images != null && images.size() > 0) {
                String imageUrl = mContext.getString(R.string.server_url) + images.get(0).getUrl();
                Glide.with(mContext)
                        .load(imageUrl)
                        .apply(new RequestOptions()
                                .circleCrop()
                                .placeholder(R.drawable.selected_dot)
                                .diskCacheStrategy(DiskCacheStrategy.ALL))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(holder.mCarImageView);
            }
            // The parts are joined with single spaces; a null part prints as the word null.
            holder.mModelTextView.setText(car.getMake() + " " + car.getModel() + " " + car.getEngine());
        }

        if (user != null) {
            // The photo URL is used as is, without the server prefix applied to car images.
            String imageUrl = user.getPhotoUrl();
            Glide.with(mContext)
                    .load(imageUrl)
                    .apply(new RequestOptions()
                            .circleCrop()
                            .placeholder(R.drawable.selected_dot)
                            .diskCacheStrategy(DiskCacheStrategy.ALL))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.mUserImageView);

            holder.mUserTextView.setText(user.getName());
        }
        holder.mRatingBar.setRating(feedback.getRating());
        // Medium date style in the default locale, with no time of day.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // The feedback time is treated as epoch milliseconds and must be present.
        holder.mTimeTextView.setText(dateFormat.format(feedback.getTime().get$date()));
        holder.mFeedbackTextView.setText(feedback.getText());

        holder.setLoaded(true);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each position is its own view type, so a holder is only reused for the row it was first
     * bound to.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
