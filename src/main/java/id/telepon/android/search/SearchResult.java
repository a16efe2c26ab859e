/*
 * A search hit whose fields are all final except profileId, which starts null and is set later
 * through setProfileId. SearchResultAdapter reads the title, location, description and phones to
 * fill a row.
 */
package id.telepon.android.search;

import java.util.List;

/**
 * One entry of a search: a person or a business, its numbers and what else is known of it.
 */
public class SearchResult {

    public enum SearchResultType {
        Individual, Business
    }

    private final SearchResultType type;
    private final String title;
    private final String location;
    private final String description;
    private final List<String> phones;
    private final String website;
    private final String picture;
    private String profileId;

    public SearchResult(SearchResultType type, String title, String location, String description,
                        List<String> phones, String website, String picture) {
        this.type = type;
        this.title = title;
        this.location = location;
        this.description = description;
        // Keeps the caller's list itself, so later changes to that list show through getPhones.
        this.phones = phones;
        this.website = website;
        this.picture = picture;
    }

    public SearchResultType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getLocation() {
        return location;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getPhones() {
        return phones;
    }

    public String getWebsite() {
        return website;
    }

    public String getPicture() {
        return picture;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }
}
