/*
 * Shows a searchable list of Geography, CarMake and CarModel items by name, filtered by
 * case-insensitive substring match. The constructor snapshots the initial items. SearchFilter
 * always searches that snapshot, then publishResults clears and refills the displayed list in
 * place and notifies the view. getView binds each row through a ViewItem holder kept in the row's
 * tag, so recycled rows skip the layout lookup.
 */
package rent.localcars.utils.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rent.localcars.R;
import rent.localcars.model.CarMake;
import rent.localcars.model.CarModel;
import rent.localcars.model.Collection;
import rent.localcars.model.Geography;

public class ListViewLookupSearchAdapter extends BaseAdapter implements Filterable {

    private Context mContext;
    private List<Collection> mCollectionList;
    /**
     * Copy taken once at construction and never changed, so a shorter search result never loses
     * items for later searches.
     */
    private List<Collection> mPremanentCollectionList;
    SearchFilter searchFilter;

    public ListViewLookupSearchAdapter(List<Collection> collectionList, Context context) {
        super();
        this.mContext = context;
        // The caller's list itself is kept, not copied, so filtering clears and refills that same
        // list object.
        this.mCollectionList = collectionList;
        this.mPremanentCollectionList = new ArrayList<>(mCollectionList);
        // Creates the single SearchFilter now; every later getFilter call returns that same
        // instance.
        getFilter();
    }

    @Override
    public int getCount() {
        return mCollectionList.size();
    }

    @Override
    public Object getItem(int position) {
        return mCollectionList.get(position);
    }


    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes whenever filtering reorders or shrinks
        // the list.
        return position;
    }

    public class ViewItem {
        TextView mTVName;

        private TextView getTVName() {
            return mTVName;
        }

        private void setTVName(TextView TVName) {
            this.mTVName = TVName;
        }

        /**
         * An item of none of the three types leaves the TextView unchanged, so a recycled row
         * keeps its previous text.
         */
        void set(Collection collection) {
            if (collection instanceof Geography) {
                getTVName().setText(((Geography) collection).getName());
            } else if (collection instanceof CarMake) {
                getTVName().setText(((CarMake) collection).getName());
            } else if (collection instanceof CarModel) {
                getTVName().setText(((CarModel) collection).getName());
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewItem holder;
        // A fresh row is inflated and its holder stored in the tag; a recycled row reuses the
        // holder from its tag.
        if (convertView == null) {
            holder = new ViewItem();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.lookup_search_item, null);

            TextView textView = convertView.findViewById(R.id.tv_lookup_search_item_name);
            holder.setTVName(textView);

            convertView.setTag(holder);
        } else {
            holder = (ViewItem) convertView.getTag();
        }
        holder.set(mCollectionList.get(position));
        return convertView;
    }

    @Override
    public Filter getFilter() {
        if (searchFilter == null) {
            searchFilter = new SearchFilter();
        }
        return searchFilter;
    }

    private class SearchFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Lowercased so matching ignores case, e.g. "Mos" becomes "mos" and matches "Moscow".
            constraint = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            List<Collection> filteredList = new ArrayList<>();
            // An empty query returns the full snapshot instead of an empty list.
            if (constraint.toString().length() > 0) {
                for (Collection collection : mPremanentCollectionList) {
                    // Each supported type is cast to read its name; an item of any other type
                    // never matches a non-empty query.
                    if (collection instanceof Geography){
                        if (((Geography) collection).getName().toLowerCase().contains(constraint)) {
                            filteredList.add(collection);
                        }
                    } else if (collection instanceof CarMake) {
                        if (((CarMake) collection).getName().toLowerCase().contains(constraint)){
                            filteredList.add(collection);
                        }
                    } else if (collection instanceof CarModel){
                        if (((CarModel) collection).getName().toLowerCase().contains(constraint)){
                            filteredList.add(collection);
                        }
                    }

                }
                synchronized (this) {
                    result.values = filteredList;
                    result.count = filteredList.size();
                }
            } else {
                synchronized (this) {
                    // The snapshot itself is returned, not a copy; publishResults only copies from
                    // it, so the snapshot stays intact.
                    result.values = mPremanentCollectionList;
                    result.count = mPremanentCollectionList.size();
                }
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The cast to ArrayList holds because both branches of performFiltering return an
            // ArrayList. Android's Filter runs this on the UI thread after performFiltering
            // finishes in the background.
            mCollectionList.clear();
            Log.d("publishResults", String.valueOf(((ArrayList<Collection>) results.values).size()));
            mCollectionList.addAll((ArrayList<Collection>) results.values);
            Log.d("publishResults 2", String.valueOf(mCollectionList.size()));
            notifyDataSetChanged();
        }
    }
}
