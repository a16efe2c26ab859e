/*
 * Lists wallpaper names in a ListView built in code. Tapping a row finishes with RESULT_OK;
 * leaving with back returns no result data.
 */
package id.telepon.android.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import id.telepon.android.R;

/**
 * Lets the user pick a profile background from the wallpapers that the app's server offers; the
 * picked one's URL comes back under "background_url".
 */
public class SelectWallpaperActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two arrays are parallel: the name at index i belongs to the file at index i, so both
        // must keep the same length and order.
        final String[] names = getResources().getStringArray(R.array.wallpaper_names);
        final String[] files = getResources().getStringArray(R.array.wallpaper_files);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Built by plain concatenation, so api_end_point must end with a slash: an end
                // point "E/" and a file "f" give "E/wallpapers/f".
                String url = getString(R.string.api_end_point) + "wallpapers/" + files[position];
                setResult(RESULT_OK, new Intent().putExtra("background_url", url));
                finish();
            }
        });
        setContentView(list);
    }
}
