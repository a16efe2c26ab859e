// Stand-in for the MaterialViewPager library (not served by any registry): a toolbar, a header
// picture, a tab strip (the served PagerSlidingTabStrip) and a ViewPager, top to bottom. The
// listener's HeaderDesign for the shown page sets the header's colour and picture.
package com.github.florent37.materialviewpager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.astuetz.PagerSlidingTabStrip;
import com.github.florent37.materialviewpager.header.HeaderDesign;
import com.squareup.picasso.Picasso;

public class MaterialViewPager extends FrameLayout {

    public interface Listener {
        HeaderDesign getHeaderDesign(int page);
    }

    private final Toolbar toolbar;
    private final ImageView header;
    private final PagerSlidingTabStrip tabStrip;
    private final ViewPager viewPager;
    private Listener listener;

    public MaterialViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        toolbar = new Toolbar(context);
        header = new ImageView(context);
        header.setScaleType(ImageView.ScaleType.CENTER_CROP);
        tabStrip = new PagerSlidingTabStrip(context);
        viewPager = new ViewPager(context);
        viewPager.setId(generateViewId());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                notifyHeaderChanged();
            }
        });
        // Layout attributes are not read, so the header is always 160 dp tall; the library takes
        // its height from attributes.
        int headerHeight = (int) (160 * getResources().getDisplayMetrics().density);
        column.addView(toolbar);
        column.addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
        column.addView(tabStrip, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight / 3));
        column.addView(viewPager, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public PagerSlidingTabStrip getPagerTitleStrip() {
        return tabStrip;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void setImageDrawable(Drawable drawable, int fadeDuration) {
        // fadeDuration is ignored and the picture is swapped at once, where the library
        // cross-fades it over that time.
        header.setImageDrawable(drawable);
    }

    public void setMaterialViewPagerListener(Listener listener) {
        this.listener = listener;
        notifyHeaderChanged();
    }

    /** Applies the listener's design for the page shown now. */
    public void notifyHeaderChanged() {
        if (listener == null) {
            return;
        }
        HeaderDesign design = listener.getHeaderDesign(viewPager.getCurrentItem());
        if (design == null) {
            return;
        }
        int color = design.getColorRes() != 0 ? getResources().getColor(design.getColorRes()) : design.getColor();
        header.setBackgroundColor(color);
        toolbar.setBackgroundColor(color);
        if (design.getDrawable() != null) {
            header.setImageDrawable(design.getDrawable());
        } else if (design.getImageUrl() != null) {
            Picasso.with(getContext()).load(design.getImageUrl()).into(header);
        }
    }
}
