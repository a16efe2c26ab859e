/*
 * Binds SearchResult objects to RecyclerView rows. onCreateViewHolder inflates the row layout and
 * caches its four text views in a ViewHolder, and onBindViewHolder fills them from the result at
 * that position. The adapter keeps its own list, which clear and replaceWith change in place.
 */
package id.telepon.android.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import id.telepon.android.R;

/**
 * Shows search results as rows of title, location, description and numbers.
 */
public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ViewHolder> {

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title, location, description, phones;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            location = (TextView) view.findViewById(R.id.location);
            description = (TextView) view.findViewById(R.id.description);
            phones = (TextView) view.findViewById(R.id.phone);
        }
    }

    private final Context context;
    private final List<SearchResult> results;

    public SearchResultAdapter(Context context, List<SearchResult> results) {
        this.context = context;
        // Copies the given list, so later changes to the caller's list don't reach the adapter.
        this.results = new ArrayList<>(results);
    }

    public SearchResult get(int position) {
        return results.get(position);
    }

    public void clear() {
        results.clear();
        notifyDataSetChanged();
    }

    /**
     * Copies the new results into the adapter's own list but, unlike clear, sends no change
     * notification, so the caller notifies the RecyclerView afterwards.
     */
    public void replaceWith(List<SearchResult> newResults) {
        results.clear();
        results.addAll(newResults);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_search_result, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SearchResult item = results.get(position);
        holder.title.setText(item.getTitle());
        holder.location.setText(item.getLocation());
        holder.description.setText(item.getDescription());
        // Joins the numbers with a comma and a space: ["A", "B"] shows "A, B", and an empty list
        // shows nothing.
        holder.phones.setText(TextUtils.join(", ", item.getPhones()));
    }

    @Override
    public int getItemCount() {
        return results.size();
    }
}
