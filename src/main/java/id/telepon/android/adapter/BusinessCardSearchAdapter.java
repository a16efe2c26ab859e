/*
 * Binds business-card rows from DocumentContentProvider to grid cells. newView inflates the
 * caller's layout once per cell and tags it with a DocumentViewHolder. bindView reuses that holder
 * on every bind, storing the row's id and title and giving the cell a fresh cross-fade
 * placeholder. It also sets updateThumbnail, so a later pass can load the real image for
 * documentId.
 */
package id.telepon.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renard.drawable.CrossFadeDrawable;
import com.renard.ocr.DocumentContentProvider;

import id.telepon.android.R;

/**
 * The business cards whose title or text contain the query (all of them for an empty query),
 * newest first. Each cell starts blank; its thumbnail is swapped in later by whoever shows the grid.
 */
public class BusinessCardSearchAdapter extends CursorAdapter {

    public static class DocumentGridElement {
        final ImageView image;
        final TextView title;

        DocumentGridElement(View view) {
            image = (ImageView) view.findViewById(R.id.thumbnail);
            title = (TextView) view.findViewById(R.id.title);
        }

        public void setImage(Drawable drawable) {
            image.setImageDrawable(drawable);
        }
    }

    /**
     * Kept as the view's tag. documentId names the card whose thumbnail belongs in the cell, and
     * updateThumbnail is set on every bind.
     */
    public static class DocumentViewHolder {
        public boolean updateThumbnail;
        public int documentId;
        public CrossFadeDrawable transition;
        public DocumentGridElement gridElement;
    }

    /**
     * One 1×1 bitmap shared by every cell as the start of its transition.
     */
    private static final Bitmap BLANK = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    private final int layoutRes;

    /**
     * Needs an attached fragment, since the fragment's activity supplies the context.
     */
    public BusinessCardSearchAdapter(Fragment fragment, int layoutRes, String query) {
        this(fragment.getActivity(), layoutRes, query);
    }

    public BusinessCardSearchAdapter(Context context, int layoutRes, String query) {
        // The query goes into both LIKE patterns wrapped in %, so "card" matches any title or text
        // containing it. The final true asks the adapter to requery when the data changes.
        super(context, context.getContentResolver().query(DocumentContentProvider.CONTENT_URI, null,
                DocumentContentProvider.TITLE + " LIKE ? OR " + DocumentContentProvider.OCR_TEXT + " LIKE ?",
                new String[]{"%" + query + "%", "%" + query + "%"}, null), true);
        this.layoutRes = layoutRes;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(layoutRes, parent, false);
        DocumentViewHolder holder = new DocumentViewHolder();
        holder.gridElement = new DocumentGridElement(view);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        DocumentViewHolder holder = (DocumentViewHolder) view.getTag();
        holder.documentId = cursor.getInt(cursor.getColumnIndex(DocumentContentProvider.ID));
        holder.gridElement.title.setText(cursor.getString(cursor.getColumnIndex(DocumentContentProvider.TITLE)));
        // A new transition on each bind means a recycled cell never keeps the previous card's
        // image.
        holder.transition = new CrossFadeDrawable(BLANK, null);
        holder.gridElement.setImage(holder.transition);
        holder.updateThumbnail = true;
    }
}
