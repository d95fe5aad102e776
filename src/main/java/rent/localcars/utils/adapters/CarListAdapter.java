/*
 * Fills RecyclerView cards for a list of cars with a title, licence plate, up to three prices with
 * one currency, the first picture and a view count. Vehicle type 2 is shown as a route between the
 * owner's two cities with a single price row. A make-premium button is hidden for cars not in
 * state 1 and for colored cars. Colored cars also get a highlighted card background. Card taps and
 * premium taps go to the listeners with the bound position.
 */
package rent.localcars.utils.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import rent.localcars.R;
import rent.localcars.model.Car;
import rent.localcars.model.Image;
import rent.localcars.model.Price;
import rent.localcars.utils.Helper;

public class CarListAdapter extends RecyclerView.Adapter<CarListAdapter.ViewHolder> {

    static final String LOG_TAG = "CarListAdapter";
    private List<Car> mCarList;

    private Context mContext;

    private final OnItemClickListener mListener;

    /**
     * May be null, in which case premium taps are ignored.
     */
    private final OnMakePremiumButtonClickListener mMakePremiumButtonListener;

    public interface OnItemClickListener {

        void onItemClick(int position);
    }

    public interface OnMakePremiumButtonClickListener {

        void onMakePremiumButtonClick(Button makePremiumButton, int position);
    }

    public CarListAdapter(
            List<Car> carList,
            Context context,
            OnItemClickListener listener,
            OnMakePremiumButtonClickListener makePremiumButtonListener) {

        mCarList = carList;
        mContext = context;
        mListener = listener;
        mMakePremiumButtonListener = makePremiumButtonListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.car_list_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        Car car = mCarList.get(position);

        if (Helper.getValueOrDefault(car.getVehicleType(), 0) == 2) {
            holder.modelTextView.setText(car.getUser().getCity().getName() + "->" + car.getUser().getCity2().getName());

            // Nothing here makes these rows visible again. That holds because each position has
            // its own view type (see getItemViewType), so this holder is only rebound for this
            // same position.
            holder.price2LinearLayout.setVisibility(View.GONE);
            holder.price3LinearLayout.setVisibility(View.GONE);
        } else {
            holder.modelTextView.setText(car.getMake() + " " + car.getModel() + " " + car.getEngine());

        }
        holder.licensePlateTextView.setText(car.getLicensePlate());

        //prices
        List<Price> priceList = car.getPrices();
        // Only three price views exist, so prices past the third are not shown; a null price list
        // shows none.
        for (int i = 0; priceList != null && i < priceList.size() && i < holder.pricesTextViewList.size(); i++) {
            // Prices are shown as plain numbers, and the currency comes from the first price only.
            // Example: prices 100, 90 and 80 in EUR show 100, 90 and 80 with EUR.
            holder.pricesTextViewList.get(i).setText(String.valueOf(priceList.get(i).getPrice()));
            if (i == 0) {
                holder.currencyTextView.setText(priceList.get(0).getCurrency());
            }
        }

//image processing
        List<Image> imageList = car.getImages();
        if ((imageList != null) && (imageList.size() > 0)) {

            // Only the first image is used, loaded from the server_url string resource followed by
            // its url path. Glide shows the placeholder until it loads, caches it on disk and
            // cross-fades it in.
            String imageUrl = mContext.getString(R.string.server_url) + imageList.get(0).getUrl();

            Log.d(LOG_TAG, imageUrl);

            Glide.with(mContext)
                    .load(imageUrl)
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.selected_dot)
                            .diskCacheStrategy(DiskCacheStrategy.ALL))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.mCarImageView);

        }
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(LOG_TAG, "onClick");
                // Reports the position from this bind, not the holder's current adapter position.
                mListener.onItemClick(position);
            }
        });

        //make premium button
        if (Helper.getValueOrDefault(car.getState(), 0) != 1) {
            // INVISIBLE keeps the button's space, so the card's layout does not shift.
            holder.mMakePremiumButton.setVisibility(View.INVISIBLE);
        }
        //but if the car already premium, don't show make premium button
        if ((Helper.getValueOrDefault(car.getColor(), 0) >= 1) || (Helper.getValueOrDefault(car.getColorTop(), 0) >= 1)) {
            // A value of 1 or more in either color or colorTop counts as premium, which swaps the
            // background and hides the button even in state 1.
            holder.relativeLayout.setBackground(mContext.getResources().getDrawable(R.drawable.car_item_colored_shape));
            holder.mMakePremiumButton.setVisibility(View.INVISIBLE);
        }
        holder.mMakePremiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMakePremiumButtonListener != null) {
                    mMakePremiumButtonListener.onMakePremiumButtonClick((Button) view, position);
                }
            }
        });

        //set views count
        holder.viewsTextView.setText("" + String.valueOf(Helper.getValueOrDefault(car.getViews(), 0)));
        holder.setLoaded(true);
    }

    @Override
    public int getItemCount() {
        return mCarList.size();
    }


    public void setItem(int index, Car car) {
        // Replaces the entry in the shared list without notifying the RecyclerView, so the card
        // updates only after a notify call or a rebind.
        mCarList.set(index, car);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it follows the place in the list, not the car.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per position means a holder is reused only for its own position, and
        // onCreateViewHolder inflates the same layout regardless of type.
        return position;
    }


    /**
     * Holds the card's views, looked up once. The three price views are kept in display order in
     * pricesTextViewList, so a price index maps straight to its view.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        private RelativeLayout relativeLayout;
        TextView modelTextView;
        TextView licensePlateTextView;
        TextView currencyTextView;
        TextView price1TextView;
        TextView price2TextView;
        TextView price3TextView;
        private LinearLayout price2LinearLayout;
        private LinearLayout price3LinearLayout;
        private List<TextView> pricesTextViewList;
        private ImageView mCarImageView;
        private Button mMakePremiumButton;
        TextView viewsTextView;

        boolean mLoaded;


        ViewHolder(View view) {
            super(view);
            Log.d(LOG_TAG, "ViewHolder constructor");
            cardView = view.findViewById(R.id.car_list_card_view);
            relativeLayout = view.findViewById(R.id.rl_car_list);
            modelTextView = view.findViewById(R.id.tv_car_list_model);
            licensePlateTextView = view.findViewById(R.id.tv_car_list_license);
            currencyTextView = view.findViewById(R.id.tv_car_list_currency);
            price1TextView = view.findViewById(R.id.tv_car_list_price1);
            price2TextView = view.findViewById(R.id.tv_car_list_price2);
            price3TextView = view.findViewById(R.id.tv_car_list_price3);
            price2LinearLayout = view.findViewById(R.id.ll_cli_price2);
            price3LinearLayout = view.findViewById(R.id.ll_cli_price3);
            pricesTextViewList = new ArrayList<TextView>();
            pricesTextViewList.add(price1TextView);
            pricesTextViewList.add(price2TextView);
            pricesTextViewList.add(price3TextView);
            mCarImageView = view.findViewById(R.id.iv_car_list_pic);
            mMakePremiumButton = view.findViewById(R.id.make_premium);
            viewsTextView = view.findViewById(R.id.tv_views_count);

            setLoaded(false);
        }

        public boolean isLoaded() {
            return mLoaded;
        }

        void setLoaded(boolean loaded) {
            mLoaded = loaded;
        }
    }

}
