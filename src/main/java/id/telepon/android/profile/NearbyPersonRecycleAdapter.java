/*
 * Binds a list of NearbyPerson entries to list_item_nearby rows through CustomViewHolder. For each
 * row it loads the image with Picasso, renders the name and description as HTML and shows the id.
 * Tapping the name or image finds the person from the holder's current position. It then starts
 * ViewProfileActivity for a result through the context, which must be a ShareProfileActivity, or
 * shows an error alert when the id is empty.
 */
package id.telepon.android.profile;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.squareup.picasso.Picasso;

import id.telepon.android.R;
import id.telepon.android.nearby.NearbyPerson;
import id.telepon.android.util.Log;

import java.util.List;

public class NearbyPersonRecycleAdapter extends RecyclerView.Adapter<CustomViewHolder>{

	private static final String TAG = NearbyPersonRecycleAdapter.class.getSimpleName();

	/**
	 * Kept by reference, so changes the caller makes to the list show up after the adapter is
	 * notified; a null list means zero rows.
	 */
	private List<NearbyPerson> nearbyList;
	/**
	 * Used for image loading, dialogs and launching profiles, and cast to ShareProfileActivity on
	 * click.
	 */
	private Context mContext;

	public NearbyPersonRecycleAdapter(Context context, List<NearbyPerson> nearbyList) {
		this.nearbyList = nearbyList;
		this.mContext = context;
	}

	@Override
	public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

		// Inflated against the parent so the layout params apply, but not attached because
		// RecyclerView attaches rows itself.
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_nearby, viewGroup, false);

		CustomViewHolder viewHolder = new CustomViewHolder(view);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(CustomViewHolder customViewHolder, int i) {
		NearbyPerson nearbyPerson = nearbyList.get(i);

		Log.d(TAG, "Binding nearby person " + nearbyPerson);
		
		// setup views
		Picasso.with(mContext)
		.load(nearbyPerson.imageUrl).into(customViewHolder.imageView);

		customViewHolder.nameView.setText(Html.fromHtml(nearbyPerson.displayName));
		
		// INVISIBLE rather than GONE keeps the description's space reserved, so rows with and
		// without a description keep the same layout.
		if (!nearbyPerson.description.isEmpty()) {
			customViewHolder.descriptionVIew.setText(Html.fromHtml(nearbyPerson.description));
			customViewHolder.descriptionVIew.setVisibility(View.VISIBLE);
		} else {
			customViewHolder.descriptionVIew.setVisibility(View.INVISIBLE);
		}
		customViewHolder.idView.setText(nearbyPerson.teleponId);
		
		// setup actions 
		View.OnClickListener clickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CustomViewHolder vh = (CustomViewHolder) v.getTag();
				// Returns the holder's current position in the list, so the person is looked up at
				// click time.
				int position = vh.getPosition();
				final NearbyPerson nearbyPerson = nearbyList.get(position);

				Log.d(TAG, "Show person profile " + nearbyPerson.teleponId);
				
				// open profile viewer
				Intent i = new Intent(mContext, ViewProfileActivity.class);
				i.setAction(Intent.ACTION_VIEW);

				String profileId = nearbyPerson.teleponId;
				// An empty id cannot be opened, so the user gets an error alert and no activity
				// starts.
				if (profileId.isEmpty()) {
					Log.e(TAG, "Profile not found (shouldn't happened)");
					new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE)
					.setTitleText("View User Profile")
					.setContentText("Something not right!")
					.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							sweetAlertDialog.dismissWithAnimation();
						}
					}).show();
				} else {
					i.putExtra("profileId", profileId);
					((ShareProfileActivity) mContext).startActivityForResult(i, ShareProfileActivity.SHOW_OTHERS_PROFILE);
				}
			}
		};
		customViewHolder.nameView.setOnClickListener(clickListener);
		customViewHolder.imageView.setOnClickListener(clickListener);

		// These tags are what the click listener reads, so they must be set on both clickable
		// views.
		customViewHolder.nameView.setTag(customViewHolder);
		customViewHolder.imageView.setTag(customViewHolder);
	}

	@Override
	public int getItemCount() {
		return (null != nearbyList ? nearbyList.size() : 0);
	}

}
