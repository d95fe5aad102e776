/*
 * Fills RecyclerView cards for car booking requests with the car's first picture, title, dates and
 * first price, plus the request id and a state icon. It then decides which of the feedback,
 * confirm and cancel actions each card offers. That choice rests on the request state, its start
 * and end times and whether the signed-in user owns the car. State codes pick the icon and its
 * tint from two maps built in the constructor. Card taps and message-button taps go to the two
 * listeners with the bound position.
 */
package rent.localcars.utils.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rent.localcars.R;
import rent.localcars.model.Car;
import rent.localcars.model.CarBookRequest;
import rent.localcars.model.Image;
import rent.localcars.model.Price;
import rent.localcars.utils.Helper;

public class CarBookRequestListAdapter extends RecyclerView.Adapter<CarBookRequestListAdapter.ViewHolder> {

    static final String LOG_TAG = "CarBookReqstListAdapter";

    /**
     * Held by reference, not copied: setItem writes into this same list, and its size is the item
     * count.
     */
    private List<CarBookRequest> mCarBookRequestList;

    private Context mContext;

    private final OnItemClickListener mListener;

    private final OnImageButtonClickListener mImageButtonListener;

    /**
     * Maps a state code to an icon resource: 0 pending, 1 confirmed, -1 and -2 cancelled. mColors
     * gives the tint for the same codes, and only these four codes have entries.
     */
    private Map<Integer, Integer> mStates;

    private Map<Integer, Integer> mColors;

    /**
     * Read once in the constructor. Owner checks in onBindViewHolder call getUid on it, so binding
     * a card whose car is set needs a user who was signed in when the adapter was built.
     */
    FirebaseUser mFirebaseUser;

    public interface OnItemClickListener {

        void onItemClick(int position);
    }

    public interface OnImageButtonClickListener {

        void onImageButtonClick(ImageButton imageButton, int position);
    }

    public CarBookRequestListAdapter(
            List<CarBookRequest> carBookRequestList,
            Context context,
            OnItemClickListener listener,
            OnImageButtonClickListener imageButtonListener) {

        mFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        mCarBookRequestList = carBookRequestList;
        mContext = context;
        mListener = listener;
        mImageButtonListener = imageButtonListener;
        mStates = new HashMap<>();
        mColors = new HashMap<>();
        mStates.put(0, R.mipmap.ic_help_circle_outline_black);
        mStates.put(1, R.mipmap.ic_checkbox_marked_circle_outline_black);
        mStates.put(-1, R.mipmap.ic_cancel_grey);
        mStates.put(-2, R.mipmap.ic_cancel_grey);
        mColors.put(0, R.color.colorPrimary);
        mColors.put(1, R.color.colorGreen);
        mColors.put(-1, R.color.colorDarkerGray);
        mColors.put(-2, R.color.colorDarkerGray);

    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.car_book_request_list_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        CarBookRequest carBookRequest = mCarBookRequestList.get(position);
        Car car = carBookRequest.getCar();

        // With no car, the picture, title, dates and price are not set at all, so the card keeps
        // whatever an earlier bind of this holder left there.
        if (car != null) {

            List<Image> imageList = car.getImages();
            if ((imageList != null) && (imageList.size() > 0)) {

                // Only the first image is shown, loaded from the server_url string resource
                // followed by the image's url path.
                String imageUrl = mContext.getString(R.string.server_url) + imageList.get(0).getUrl();

                Log.d(LOG_TAG, imageUrl);

                // Glide shows the placeholder until the picture arrives, keeps its data in the
                // disk cache and cross-fades it in. With no images, the view keeps its earlier
                // content.
                Glide.with(mContext)
                        .load(imageUrl)
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.selected_dot)
                                .diskCacheStrategy(DiskCacheStrategy.ALL))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(holder.mCarImageView);

            }
            // Dates are millisecond timestamps held as strings: Long.valueOf parses them, and
            // DateFormat.format takes the Number as epoch milliseconds in the default locale's
            // medium style.
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            // Vehicle type 2 is shown as a route from the owner's first city to the second, with
            // only the start date. Other types show make, model and engine with a from-to date
            // range.
            if (Helper.getValueOrDefault(car.getVehicleType(), 0) == 2) {
                holder.mModelTextView.setText(car.getUser().getCity().getName() + "->" + car.getUser().getCity2().getName());
                holder.mDatesTextView.setText(dateFormat.format(Long.valueOf(carBookRequest.getDateFrom().get$numberLong())));

            } else {
                holder.mModelTextView.setText(car.getMake() + " " + car.getModel() + " " + car.getEngine());
                holder.mDatesTextView.setText(dateFormat.format(Long.valueOf(carBookRequest.getDateFrom().get$numberLong())) + "-" + dateFormat.format(Long.valueOf(carBookRequest.getDateTo().get$numberLong())));

            }
            List<Price> priceList = car.getPrices();
            if ((priceList != null) && (priceList.size() > 0)) {
                // Only the first price and its currency are shown, for example 50 and EUR give "50
                // EUR".
                holder.mPriceTextView.setText(priceList.get(0).getPrice() + " " + priceList.get(0).getCurrency());
            }

        }
        // Concatenating with an empty string hands setText text, so the id is shown rather than
        // looked up as a resource.
        holder.mOrderTextView.setText("" + carBookRequest.getRequestId());

        holder.mStateImageView.setImageResource(mStates.get(carBookRequest.getState()));
        holder.mStateImageView.setColorFilter(mContext.getResources().getColor(mColors.get(carBookRequest.getState())));

        // The listeners keep the position from this bind and report it until the card is bound
        // again.
        holder.mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onItemClick(position);
            }
        });

        holder.mMessageImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mImageButtonListener.onImageButtonClick((ImageButton) view, position);
            }
        });

        // Each bind starts with every action shown, since a holder is bound again when its item is
        // replaced; the rules below hide what does not apply.
        holder.mLinearLayoutFeedback.setVisibility(View.VISIBLE);
        holder.mLinearLayoutConfirm.setVisibility(View.VISIBLE);
        holder.mLinearLayoutCancel.setVisibility(View.VISIBLE);

        // if request pending and feedback hasn't yet shown
        if (carBookRequest.getState() == 0) {
            holder.mLinearLayoutFeedback.setVisibility(View.GONE);
        }

        // if request confirmed
        if (carBookRequest.getState() == 1) {
            // A confirmed request no longer needs confirming, and feedback waits until the end
            // date has passed. Once the start date has passed, only the car's owner keeps the
            // cancel action, and a card without a car loses it.
            holder.mLinearLayoutConfirm.setVisibility(View.GONE);

            if (Long.valueOf(carBookRequest.getDateTo().get$numberLong()) > Calendar.getInstance().getTimeInMillis()) {
                holder.mLinearLayoutFeedback.setVisibility(View.GONE);
            }
            if (Long.valueOf(carBookRequest.getDateFrom().get$numberLong()) < Calendar.getInstance().getTimeInMillis()) {
                if (car == null || !(mFirebaseUser.getUid().equals(car.getUser().getFirebase_id()))) {
                    holder.mLinearLayoutCancel.setVisibility(View.GONE);
                }
            }
        }

        // if request is cancelled (states -1,-2)
        if ((carBookRequest.getState() == -1) || (carBookRequest.getState() == -2)) {
            holder.mLinearLayoutConfirm.setVisibility(View.GONE);
            holder.mLinearLayoutFeedback.setVisibility(View.GONE);
            holder.mLinearLayoutCancel.setVisibility(View.GONE);
            holder.mLinearLayoutFeedback.setVisibility(View.GONE);
        }

        // Owners confirm but never leave feedback; renters leave feedback but never confirm. A
        // request without its car, as allowed above, counts as the renter's.
        if (car != null && mFirebaseUser.getUid().equals(car.getUser().getFirebase_id())) {
            holder.mLinearLayoutFeedback.setVisibility(View.GONE);
        } else {
            holder.mLinearLayoutConfirm.setVisibility(View.GONE);
        }

        // For any state, confirming stops once the start time has passed, and cancelling stops
        // once the end time is reached, with an end equal to now counting as reached. Example: a
        // confirmed request running from yesterday to tomorrow keeps only cancel when the owner
        // sees it, and shows none of the three actions to the renter.
        if (Long.valueOf(carBookRequest.getDateFrom().get$numberLong()) < Calendar.getInstance().getTimeInMillis()) {
            holder.mLinearLayoutConfirm.setVisibility(View.GONE);
        }
        if (Long.valueOf(carBookRequest.getDateTo().get$numberLong()) <= Calendar.getInstance().getTimeInMillis()) {
            holder.mLinearLayoutCancel.setVisibility(View.GONE);
        }


        holder.setLoaded(true);
    }

    @Override
    public int getItemCount() {
        return mCarBookRequestList.size();
    }


    /**
     * Replaces the entry in the shared list without notifying the RecyclerView, so the card
     * changes only after a notify call or a later rebind.
     */
    public void setItem(int index, CarBookRequest carBookRequest) {
        mCarBookRequestList.set(index, carBookRequest);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it follows the item's place in the list, not the
        // request.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so RecyclerView reuses a holder only for the same
        // position. onCreateViewHolder ignores the type, so every card uses the same layout.
        return position;
    }


    class ViewHolder extends RecyclerView.ViewHolder {

        TextView currencyTextView;
        TextView licensePlateTextView;
        TextView price1TextView;
        TextView price2TextView;
        TextView price3TextView;

        boolean mLoaded;

        TextView mModelTextView;
        TextView mOrderTextView;
        TextView mPriceTextView;
        TextView mDatesTextView;

        CardView mCardView;

        private List<TextView> pricesTextViewList;

        private ImageView mCarImageView;
        private ImageView mStateImageView;
        private ImageButton mMessageImageButton;

        private LinearLayout mLinearLayoutFeedback;
        private LinearLayout mLinearLayoutConfirm;
        private LinearLayout mLinearLayoutCancel;


        ViewHolder(View v) {
            super(v);
            Log.d(LOG_TAG, "ViewHolder constructor");
            mCardView = v.findViewById(R.id.car_book_request_list_card_view);
            mCarImageView = v.findViewById(R.id.iv_car_book_request_pic);
            mModelTextView = v.findViewById(R.id.tv_car_book_request_list_model);
            mOrderTextView = v.findViewById(R.id.tv_car_book_request_list_order_val);
            mPriceTextView = v.findViewById(R.id.tv_car_book_request_list_price_val);
            mDatesTextView = v.findViewById(R.id.tv_car_book_request_list_dates_val);
            mStateImageView = v.findViewById(R.id.iv_car_book_request_list_state);
            mMessageImageButton = v.findViewById(R.id.btn_car_book_request_list_mes);
            mLinearLayoutFeedback = v.findViewById(R.id.ll_leave_feedback);
            mLinearLayoutConfirm = v.findViewById(R.id.ll_confirm_booking);
            mLinearLayoutCancel = v.findViewById(R.id.ll_cancel_booking);

            setLoaded(false);
        }

        public boolean isLoaded() {
            return mLoaded;
        }

        public void setLoaded(boolean loaded) {
            mLoaded = loaded;
        }
    }
}
