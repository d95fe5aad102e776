/*
 * Shows car picture URIs in a grid as rounded, center-cropped thumbnails of a set size, each with
 * a delete button. A ViewHolder kept in each row's tag is reused across calls and refreshed with
 * the row's URI and position on every getView. Tapping delete removes the entry at that position
 * from the list passed to the constructor and redraws the grid. Paths containing /pic/ are loaded
 * from the server, and other URIs are loaded as they are.
 */
package rent.localcars.utils.adapters;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import rent.localcars.R;

public class CarGridViewImageAdapter extends BaseAdapter {


    private List<Uri> mUriList;
    private Context mContext;
    /**
     * These defaults are replaced by the constructor; the setters change the size used by rows
     * drawn afterwards.
     */
    private int mImageWidth = 1080;
    private int mImageHeight = 607;

    private int getImageWidth() {
        return mImageWidth;
    }

    public void setImageWidth(int imageWidth) {
        mImageWidth = imageWidth;
    }

    private int getImageHeight() {
        return mImageHeight;
    }

    public void setImageHeight(int imageHeight) {
        mImageHeight = imageHeight;
    }

    public CarGridViewImageAdapter(List<Uri> uriList, Context context, int imageWidth, int imageHeight) {
        mUriList = uriList;
        mContext = context;
        mImageHeight = imageHeight;
        mImageWidth = imageWidth;
    }

    @Override
    public int getCount() {

        return mUriList.size();

    }

    @Override
    public Object getItem(int position) {

        return mUriList.get(position);

    }

    @Override
    public long getItemId(int position) {

        return position;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder wrapper;

        // A new row is inflated and given a fresh holder in its tag, while a recycled row gets its
        // holder back from the tag.
        if (convertView == null) {

            View grid = new View(mContext);
            LayoutInflater inflater = (LayoutInflater)
                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.car_gridview_image_item, null);
            wrapper = new ViewHolder();
            convertView.setTag(wrapper);

        } else {
            wrapper = (ViewHolder) convertView.getTag();
        }
        wrapper.setImageView((ImageView) convertView.findViewById(R.id.iv_car_image));
        wrapper.setImageButton((ImageButton) convertView.findViewById(R.id.ib_car_image_delete));

        wrapper.set(mUriList.get(position), mContext, getImageWidth(), getImageHeight(), position);

        return convertView;

    }

    public class ViewHolder implements View.OnClickListener {

        Context mContext;
        ImageView mImageView;
        ImageButton mImageButton;
        int mIndex;

        int getIndex() {
            return mIndex;
        }

        void setIndex(int index) {
            mIndex = index;
        }

        ImageView getImageView() {
            return mImageView;
        }

        void setImageView(ImageView imageView) {
            mImageView = imageView;
        }

        ImageButton getImageButton() {
            return mImageButton;
        }

        void setImageButton(ImageButton imageButton) {
            mImageButton = imageButton;
        }

        void set(Uri uri, Context context, int w, int h, int index) {
            this.mContext = context;
            setIndex(index);
            Log.d("GRIDVIEWADAPTER", "" + uri);
            // server-relative picture paths get the server address prepended
            if (uri.toString().contains("/pic/")) {
                // For example, "/pic/car1.jpg" is loaded from server_url followed by that path,
                // while a local URI without /pic/ is loaded unchanged.
                uri = Uri.parse(context.getString(R.string.server_url) + uri.toString());
            }

            // Corners are rounded with a 40-pixel radius, and the image is fetched at w by h.
            RequestOptions requestOptions = new RequestOptions()
                    .transform(new RoundedCorners(40))
                    .override(w, h)
                    .centerCrop();

            Glide.with(context)
                    .load(uri)
                    .apply(requestOptions)
                    .into(getImageView());

            // The holder is its own click listener and reads mIndex at tap time, so the index from
            // the latest bind is used.
            getImageButton().setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            Log.d("GRIDVIEWADAPTER", "remove " + getIndex());
            // Removes by index, since getIndex returns an int. The rows after it move up one and
            // get their new indices on the redraw. Example: with three URIs, deleting row 1 drops
            // the second URI, and the third becomes row 1.
            mUriList.remove(getIndex());
            notifyDataSetChanged();
        }
    }
}
