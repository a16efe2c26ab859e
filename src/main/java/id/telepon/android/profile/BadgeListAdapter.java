/*
 * Adapts a list of BadgeInfo for an AdapterView, with one list_item_badge row per badge whose
 * image is loaded from the badge's URL by Picasso. Rows are inflated only when no recycled view is
 * offered. setItems replaces the contents, while appendItems adds to them and refreshes the
 * attached view.
 */
package id.telepon.android.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import id.telepon.android.R;
import id.telepon.android.util.Log;

import java.util.List;

public class BadgeListAdapter extends ArrayAdapter<BadgeInfo> {
    private static final String TAG = BadgeListAdapter.class.getSimpleName();
    private final LayoutInflater layoutInflater;

    public BadgeListAdapter(Context context, List<BadgeInfo> items) {
        super(context, 0, items);
        Log.d(TAG,"Items = "+items.size());
        this.layoutInflater = LayoutInflater.from(context);
    }

    public BadgeListAdapter(Context context) {
        super(context, 0);
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        BadgeInfo item = getItem(position);

        boolean isRegular = getItemViewType(position) == 0;

        View v;

        if(convertView==null) {
            v = layoutInflater.inflate(R.layout.list_item_badge,parent,false);
        }
        else {
            v = convertView;
        }

        ImageView badgeView = (ImageView) v.findViewById(R.id.badge_image);

        // Capped at 256x256 but never enlarged; a recycled row gets a new request for its new
        // position.
        Picasso.with(getContext()).load(item.getImageUrl())
                .resize(256,256)
                .onlyScaleDown()
                .into(badgeView);

        return v;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Even positions get type 1 and odd positions type 0, so position 0 is type 1 and position
        // 3 is type 0; both types use the same layout.
        return position % 2 == 0 ? 1 : 0;
    }

    public void appendItems(List<BadgeInfo> newItems) {
        addAll(newItems);
        notifyDataSetChanged();
    }

    public void setItems(List<BadgeInfo> moreItems) {
        // Clears before appending, so the list ends up holding only the given items.
        clear();
        appendItems(moreItems);
    }
}
