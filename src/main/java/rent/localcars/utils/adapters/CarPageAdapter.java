/*
 * Shows a car's images as ViewPager pages, one page per entry in the image list. Each image is
 * loaded with Glide from the server URL resource joined with the image's relative URL. Pages are
 * inflated on demand in instantiateItem and added to the pager's container. Each page is its own
 * key, so isViewFromObject compares by reference.
 */
package rent.localcars.utils.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import java.util.List;

import rent.localcars.R;
import rent.localcars.model.Image;

public class CarPageAdapter extends PagerAdapter {
    /**
     * May be null; getCount then reports zero pages.
     */
    private List<Image> mCarImageList;// used withing class only
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    static final String LOG_TAG = "CarPageAdapter";

    public CarPageAdapter(List<Image> list, Context context) {
        mCarImageList = list;
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        if (mCarImageList != null) {
            return mCarImageList.size();
        } else {
            return 0;
        }
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object currentView) {

        return view == currentView;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup collection, int position) {
        View viewPage;
        // Whatever child already sits at this index of the container is returned as the page,
        // skipping inflation and image loading.
        viewPage = collection.getChildAt(position);
        if (viewPage != null) {
            Log.d(LOG_TAG, "already load");
            return viewPage;
        }

        viewPage = mLayoutInflater.inflate(R.layout.car_page_image_item, collection, false);
        ImageView carImageImageView = viewPage.findViewById(R.id.cp_iv_car_image);

        Image image = mCarImageList.get(position);
        // A null entry still yields a page, with the image view left empty.
        if (image != null) {
            String imageUrl = mContext.getString(R.string.server_url) + image.getUrl();
            Log.d(LOG_TAG, imageUrl);
            Glide.with(mContext)
                    .load(imageUrl)
                    .into(carImageImageView);
        }


        collection.addView(viewPage);
        return viewPage;
    }

    /**
     * Leaves the page attached to the container; nothing is removed here.
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

    }
}
