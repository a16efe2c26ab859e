/*
 * Both builder methods go through build, which asks PhoneBookDbHelper.findEntries for at most
 * maxCount rows of the configured country and turns each row into a SearchItem.
 */
package id.telepon.android.search;

import android.content.Context;

import org.cryse.widget.persistentsearch.SearchItem;
import org.cryse.widget.persistentsearch.SearchSuggestionsBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import id.telepon.android.directory.PhoneBookDbHelper;

/**
 * Suggests the phone book's entries of the country whose names contain the typed term.
 */
public class SampleSuggestionsBuilder implements SearchSuggestionsBuilder {

    private final PhoneBookDbHelper phoneBook;
    private final String country;

    /**
     * Each builder creates its own PhoneBookDbHelper, and its country stays fixed for the
     * builder's life.
     */
    public SampleSuggestionsBuilder(Context context, String country) {
        this.phoneBook = new PhoneBookDbHelper(context);
        this.country = country;
    }

    private Collection<SearchItem> build(int maxCount, String query) {
        List<SearchItem> items = new ArrayList<>();
        for (String[] entry : phoneBook.findEntries(country, query, maxCount)) {
            // Only the first column of each row is used, as both the shown title and the value.
            items.add(new SearchItem(entry[0], entry[0]));
        }
        return items;
    }

    @Override
    public Collection<SearchItem> buildEmptySearchSuggestion(int maxCount) {
        // Suggestions for an empty search box use the same lookup with an empty query; what that
        // matches is left to findEntries.
        return build(maxCount, "");
    }

    @Override
    public Collection<SearchItem> buildSearchSuggestion(int maxCount, String query) {
        return build(maxCount, query);
    }
}
