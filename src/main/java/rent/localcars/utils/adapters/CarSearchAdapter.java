/*
 * Binds a list of cars to search-result cards in a RecyclerView. Each card gets the model, specs,
 * owner statistics, price, view count and a Glide-loaded preview, and card taps go to the caller's
 * listener. Each position reports its own view type, so a holder is pooled only for that position.
 * One field, mLayoutWidth, is shared across all holders: the most recent non-zero preview height
 * becomes the side length used to square previews. For vehicle types 1 and 2 the spec rows are
 * hidden and the owner label is re-anchored.
 */
package rent.localcars.utils.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.text.DecimalFormat;
import java.util.Currency;
import java.util.List;

import rent.localcars.R;
import rent.localcars.model.Car;
import rent.localcars.model.Image;
import rent.localcars.model.Price;
import rent.localcars.model.User;
import rent.localcars.utils.Helper;

public class CarSearchAdapter extends RecyclerView.Adapter<CarSearchAdapter.ViewHolder> {
    private List<Car> mCarList;
    private Context mContext;
    /**
     * Receives the car, the clicked card view and the adapter position captured at bind time.
     */
    private final OnItemClickListener mListener;
    static final String LOG_TAG = "CarSearchAdapter";
    /**
     * Last non-zero preview height seen by any holder; stays 0 until a preview has been measured.
     */
    private int mLayoutWidth;
    public CarSearchAdapter(List<Car> list, Context context, OnItemClickListener listener) {
        mCarList = list;
        mContext = context;
        mListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(Car item, View view, int pos);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView carImageView;
        TextView modelTextView;
        TextView transmissionTextView;
        TextView doorsTextView;
        TextView seatsTextView;
        TextView priceTextView;
        TextView priceNameTextView;
        TextView ownerTextView;
        TextView ordersTextView;
        TextView feedbacksTextView;
        TextView ratingTextView;
        RatingBar ratingBar;
        TextView transmissionNameTextView;
        TextView doorsNameTextView;
        TextView seatsNameTextView;
        TextView ownerNameTextView;
        TextView viewsTextView;
        LinearLayout linearLayoutPreview;
        LinearLayout linearLayoutItem;
        /**
         * Set true once onBindViewHolder has finished filling the holder; false for a freshly
         * built one.
         */
        boolean mLoaded;

        public boolean isLoaded() {
            return mLoaded;
        }

        void setLoaded(boolean loaded) {
            mLoaded = loaded;
        }

        ViewHolder(View view) {
            super(view);
            Log.d(LOG_TAG, "ViewHolder constructor");
            cardView = view.findViewById(R.id.cs_cv_caritem);
            carImageView = view.findViewById(R.id.cs_iv_preview);
            ratingBar = view.findViewById(R.id.cs_ratingBar);
            ratingTextView = view.findViewById(R.id.cs_tv_rating_val);
            modelTextView = view.findViewById(R.id.cs_tv_model);
            transmissionTextView = view.findViewById(R.id.cs_tv_transmission_val);
            doorsTextView = view.findViewById(R.id.cs_tv_doors_val);
            seatsTextView = view.findViewById(R.id.cs_tv_seats_val);
            ownerTextView = view.findViewById(R.id.cs_tv_carowner_val);
            ordersTextView = view.findViewById(R.id.cs_tv_orders_val);
            feedbacksTextView = view.findViewById(R.id.cs_tv_feedbacks_val);
            priceTextView = view.findViewById(R.id.cs_tv_price_val);
            linearLayoutPreview = view.findViewById(R.id.ll_preview);
            linearLayoutItem = view.findViewById(R.id.ll_car_search_item);
            transmissionNameTextView = view.findViewById(R.id.cs_tv_transmission);
            doorsNameTextView = view.findViewById(R.id.cs_tv_doors);
            seatsNameTextView = view.findViewById(R.id.cs_tv_seats);
            ownerNameTextView = view.findViewById(R.id.cs_tv_carowner);
            priceNameTextView = view.findViewById(R.id.cs_tv_price);
            viewsTextView = view.findViewById(R.id.tv_views_count);
            setLoaded(false);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Using the position as the view type gives every row its own recycled-view pool. A holder
        // is then reused only for the position it was built for, so state set by earlier binds,
        // such as visibility or background, stays with that row.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.car_search_item, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Car car = mCarList.get(position);
        User owner = car.getUser();
        if (owner != null) {
            // A missing owner rating becomes 0.0 so the bar shows no stars; the text line below
            // prints 0 for the same null case.
            holder.ratingBar.setRating(Helper.getValueOrDefault(owner.getRating(), 0.0).floatValue());
            holder.ratingTextView.setText(Helper.getValueOrDefault(owner.getRating(), 0) + "");
            holder.ownerTextView.setText(owner.getName());
            holder.ordersTextView.setText(Helper.getValueOrDefault(owner.getOrders(), 0) + "");
            holder.feedbacksTextView.setText(Helper.getValueOrDefault(owner.getFeedbacks(), 0) + "");
        }
        // Vehicle type 2 shows the owner's two cities as a route, e.g. "CityA->CityB", instead of
        // make, model and engine; a null type counts as 0.
        if (Helper.getValueOrDefault(car.getVehicleType(), 0) == 2) {
            holder.modelTextView.setText(car.getUser().getCity().getName() + "->" + car.getUser().getCity2().getName());
        } else {
            holder.modelTextView.setText(car.getMake() + " " + car.getModel() + " " + car.getEngine());
        }
        // Only value 1 shows automatic; every other value, including 0, shows manual.
        if (car.getTransmission() != 1) {
            holder.transmissionTextView.setText(mContext.getResources().getString(R.string.transmission_manual));
        } else {
            holder.transmissionTextView.setText(mContext.getResources().getString(R.string.transmission_auto));
        }
        holder.doorsTextView.setText(String.valueOf(car.getDoors()));
        holder.seatsTextView.setText(String.valueOf(car.getSeats()));
        // The pattern groups digits by three and drops decimals; in an English locale a total of
        // 1234567.6 prints as "1,234,568".
        DecimalFormat decimalFormat = new DecimalFormat("###,###,##0");
        // Stays "---" when there is no total, so a car with prices but no total shows e.g. "---
        // USD".
        String priceText = "---";
        List<Price> priceList = car.getPrices();
        if (car.getTotalPrice() != null) {
            priceText = decimalFormat.format(car.getTotalPrice());
        }
        if (priceList != null && priceList.size() > 0) {
            priceText += " " + priceList.get(0).getCurrency();
            // Currency.getInstance throws IllegalArgumentException when the code is not an ISO
            // 4217 currency code. A valid code sets the label to its symbol, e.g. "$" for USD in a
            // US locale.
            Currency currency = Currency.getInstance(priceList.get(0).getCurrency());
            if (currency != null) {
                holder.priceNameTextView.setText(currency.getSymbol());

            }
        }
        holder.priceTextView.setText(priceText);
        // make the preview square, using its height
        holder.linearLayoutPreview.post(new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG, "linearLayoutPreview.post");
                RelativeLayout.LayoutParams layoutParams;
                layoutParams = (RelativeLayout.LayoutParams) holder.linearLayoutPreview.getLayoutParams();

                // A zero height keeps the stored width, so an unmeasured preview takes the size of
                // the last measured one, or 0 if none has been measured yet.
                if (holder.linearLayoutPreview.getHeight() != 0) {
                    mLayoutWidth = holder.linearLayoutPreview.getHeight();
                }
                layoutParams.width = mLayoutWidth;
                layoutParams.height = mLayoutWidth;
                Log.d(LOG_TAG, "width=" + layoutParams.width + " height=" + holder.linearLayoutPreview.getHeight());
                holder.linearLayoutPreview.setLayoutParams(layoutParams);
            }
        });

        List<Image> imageList = car.getImages();
        if (imageList != null && imageList.size() > 0) {
            // Only the first image is shown; the placeholder appears while loading and the
            // cross-fade plays when the image arrives.
            String imageUrl = mContext.getString(R.string.server_url) + imageList.get(0).getUrl();
            Glide.with(mContext)
                    .load(imageUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.selected_dot)
                            .diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(holder.carImageView);
        }
        holder.cardView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // position is the value from this bind call, not re-read at click time.
                mListener.onItemClick(car, v, position);

            }

        });

        // A positive body or top colour switches the row to the coloured card shape; the
        // background is not reset here when neither is positive.
        if ((car.getColor() != null && car.getColor() > 0) || (car.getColorTop() != null && car.getColorTop() > 0)) {
            holder.linearLayoutItem.setBackground(mContext.getResources().getDrawable(R.drawable.car_item_colored_shape));
        }
        // hide transmission, doors and seats for vehicle types 1 and 2; a car without a type is a car
        int vehicleType = Helper.getValueOrDefault(car.getVehicleType(), 0);
        if (vehicleType == 1 || vehicleType == 2) {
            holder.transmissionTextView.setVisibility(View.GONE);
            holder.doorsTextView.setVisibility(View.GONE);
            holder.seatsTextView.setVisibility(View.GONE);

            holder.transmissionNameTextView.setVisibility(View.GONE);
            holder.doorsNameTextView.setVisibility(View.GONE);
            holder.seatsNameTextView.setVisibility(View.GONE);
            // Anchors the owner label directly below the model text view while the spec rows are
            // gone.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.ownerNameTextView.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.cs_tv_model);
            holder.ownerNameTextView.setLayoutParams(params);
        }

        // A null view count shows as "0".
        holder.viewsTextView.setText(String.valueOf(Helper.getValueOrDefault(car.getViews(), 0)));
        holder.setLoaded(true);
    }

    @Override
    public int getItemCount() {
        // mCarList must be non-null; an empty list yields no rows.
        return mCarList.size();
    }
}
