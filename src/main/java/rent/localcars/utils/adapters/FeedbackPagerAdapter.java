/*
 * Supplies a fixed number of ViewPager pages for leaving feedback. Page 0 is inflated from the
 * rating layout and every later page from the message layout. Each instantiateItem call inflates a
 * fresh page, adds it to the container and returns it as its own key, and destroyItem removes it
 * again.
 */
package rent.localcars.utils.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import rent.localcars.R;

public class FeedbackPagerAdapter extends PagerAdapter {
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * The page count is set once by the constructor; nothing here changes it.
     */
    int mCount = 0;
    static final String LOG_TAG = "FeedbackPagerAdapter";

    public FeedbackPagerAdapter(int count, Context context) {
        mCount = count;
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        Log.d(LOG_TAG, "getItemPosition");
        return super.getItemPosition(object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object currentView) {
        Log.d(LOG_TAG, "isViewFromObject");
        return view == currentView;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Log.d(LOG_TAG, "instantiateItem position = " + position);
        View view;
        int layoutId;

        // With a count of 3, position 0 gets the rating page and positions 1 and 2 each get a
        // separate message page.
        if (position == 0) {
            layoutId = R.layout.feedback_rate;
        } else {
            layoutId = R.layout.feedback_message;
        }
        view = mLayoutInflater.inflate(layoutId, container, false);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Log.d(LOG_TAG, "destroyItem");
        // The cast requires the root view of both page layouts to be a RelativeLayout; any other
        // root throws ClassCastException.
        container.removeView((RelativeLayout) object);

    }
}
