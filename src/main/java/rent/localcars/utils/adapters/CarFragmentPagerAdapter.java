/*
 * Serves ViewPager pages from a caller-owned fragment list: each page is the fragment at that
 * index, and the page count is the list's size; addFragment appends to the same list.
 */
package rent.localcars.utils.adapters;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class CarFragmentPagerAdapter extends FragmentPagerAdapter {
    static final String LOG_TAG = "CarFragmentPagerAdapter";
    private List<Fragment> mFragmentList;

    public CarFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
        super(fm);
        Log.d(LOG_TAG, "конструктор");
        mFragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        Log.d(LOG_TAG, "getItem " + position);
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    /**
     * Appending alone does not refresh the pager; the new page appears after notifyDataSetChanged.
     */
    public void addFragment(Fragment fragment) {

        mFragmentList.add(fragment);
    }
}
