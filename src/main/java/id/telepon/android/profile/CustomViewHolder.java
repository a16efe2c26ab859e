/*
 * Holds the thumbnail, name, description and id views of one list row, looked up by id once in the
 * constructor, so a RecyclerView adapter can bind data to the row without searching it again.
 */
package id.telepon.android.profile;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import id.telepon.android.R;

public class CustomViewHolder extends RecyclerView.ViewHolder {
	protected ImageView imageView;
	protected TextView nameView;
	protected TextView descriptionVIew;
	protected TextView idView;

	public CustomViewHolder(View view) {
		super(view);
		this.imageView = (ImageView) view.findViewById(R.id.thumbnail);
		this.nameView = (TextView) view.findViewById(R.id.name);
		this.descriptionVIew = (TextView) view.findViewById(R.id.description);
		this.idView = (TextView) view.findViewById(R.id.telepon_id);
	}
}
