// Stand-in for the Yalantis context-menu library (not served by any registry): a dialog that lists
// the menu's entries, each a row of its icon and title; a tap or a touch outside closes it.
package com.yalantis.contextmenu.lib;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ContextMenuDialogFragment extends DialogFragment {
    public static final String TAG = ContextMenuDialogFragment.class.getSimpleName();

    private MenuParams params = new MenuParams();

    public static ContextMenuDialogFragment newInstance(MenuParams params) {
        ContextMenuDialogFragment fragment = new ContextMenuDialogFragment();
        fragment.params = params;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(params.closableOutside);
        LinearLayout list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setFitsSystemWindows(params.fitsSystemWindow);
        for (MenuObject item : params.menuObjects) {
            TextView row = new TextView(getActivity());
            row.setText(item.getTitle());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(params.actionBarSize);
            row.setCompoundDrawablesWithIntrinsicBounds(item.getDrawable(), null, null, null);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap only closes the dialog. The library also reports the tapped entry and
                    // its position to a menu-item click listener, which nothing here ever calls.
                    dismiss();
                }
            });
            list.addView(row);
        }
        return list;
    }
}
