/*
 * Shows business card search results in a grid and swaps in real thumbnails only when scrolling
 * settles. The grid is built only when the lookup view is tapped, and it uses the search text at
 * that moment. Touch and scroll listeners update the shared finger and scroll state and queue one
 * update message on a handler. When that message runs, it fills in the thumbnails of visible cells
 * that are still flagged. Tapping a cell opens the document screen for that item's content URI.
 */
package id.telepon.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.renard.drawable.CrossFadeDrawable;
import com.renard.drawable.FastBitmapDrawable;
import com.renard.ocr.DocumentAdapter;
import com.renard.ocr.DocumentContentProvider;
import com.renard.util.Util;

import id.telepon.android.AppConsts;
import id.telepon.android.R;
import id.telepon.android.adapter.BusinessCardSearchAdapter;
import id.telepon.android.card.DocumentActivity;

import java.util.Set;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class BusinessCardFragment extends RoboFragment implements DocumentAdapter.OnCheckedChangeListener {

    /**
     * These messages are used to manage the writing of the thumbnails
     * in the background while the user is scrolling
     */
    private static final int MESSAGE_UPDATE_THUMBNAILS = 1;

    /**
     * Keep track of our finger
     */
    private boolean mFingerUp = true;

    /**
     * Delay (in millis) before we start loading the thumbnails after a scroll
     */
    private static final int DELAY_SHOW_THUMBNAILS = 550;
    /**
     * Last state given to onScrollStateChanged; 0 is the idle value, and FingerTracker skips
     * posting an update while this is FLING.
     */
    private int mScrollState = 0;
    private BusinessCardSearchAdapter mSearchAdapter;

    /**
     * Created with the fragment, so it delivers on that thread's looper; the fragment is carried
     * in msg.obj because ScrollHandler is static.
     */
    private final Handler mScrollHandler = new ScrollHandler();

    /**
     * Set when an update is queued and cleared when it runs or a fling cancels it; exposed through
     * isPendingThumbnailUpdate.
     */
    private boolean mPendingThumbnailUpdate = false;

    @InjectView(R.id.gridview)
    GridView mGridView;

    @InjectView(R.id.search_query)
    EditText searchQuery;

    @InjectView(R.id.perform_lookup)
    View performLookup;

    /**
     * Public getters let code holding this fragment read the scroll state and whether an update is
     * queued.
     */
    public int getScrollState() {
        return mScrollState;
    }

    public boolean isPendingThumbnailUpdate() {
        return mPendingThumbnailUpdate;
    }

    /**
     * Walks only the views currently attached to the grid, so off-screen rows cost nothing; each
     * view's tag must be a DocumentViewHolder.
     */
    private void updateDocumentThumbnails() {
        mPendingThumbnailUpdate = false;

        final GridView grid = mGridView;
        final int childCount = grid.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View view = grid.getChildAt(i);
            BusinessCardSearchAdapter.DocumentViewHolder holder = (BusinessCardSearchAdapter.DocumentViewHolder) view.getTag();
            // Holders without the flag already show their final image and are skipped; clearing
            // the flag below stops a later pass from restarting the fade.
            if (holder.updateThumbnail) {
                final int documentId = holder.documentId;

                final CrossFadeDrawable crossFade = holder.transition;
                // The stored thumbnail becomes the end of the cross-fade, and the fade runs over
                // 375 ms.
                final FastBitmapDrawable thumb = Util.getDocumentThumbnail(documentId);
                crossFade.setEnd(thumb.getBitmap());

                holder.gridElement.setImage(crossFade);

                crossFade.startTransition(375);

                holder.updateThumbnail = false;
            }
        }

        grid.invalidate();
    }

    /**
     * The message is obtained before removeMessages, but it is not queued yet, so only older
     * copies are dropped; it is sent with no delay.
     */
    private void postDocumentThumbnails() {
        final Handler handler = mScrollHandler;
        final Message message = handler.obtainMessage(MESSAGE_UPDATE_THUMBNAILS, this);
        handler.removeMessages(MESSAGE_UPDATE_THUMBNAILS);

        mPendingThumbnailUpdate = true;
        handler.sendMessage(message);
    }

    /**
     * Checked-id changes from the adapter are accepted and ignored here.
     */
    @Override
    public void onCheckedChanged(Set<Integer> checkedIds) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_business_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Asks the input method service to close the soft keyboard for the window that holds the given
     * view.
     */
    public void hideKeyboard(View view)  {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),
                0);
    }

    /**
     * Builds a fresh adapter each time, so every lookup replaces the previous results with matches
     * for the current query text.
     */
    private void initGridView() {
        mSearchAdapter = new BusinessCardSearchAdapter(this, R.layout.document_element, searchQuery.getText().toString());
        mGridView.setAdapter(mSearchAdapter);
        mGridView.setOnItemClickListener(new DocumentClickListener());
        mGridView.setOnScrollListener(new DocumentScrollListener());
        mGridView.setOnTouchListener(new FingerTracker());
        // Util.determineThumbnailSize returns the column width and writes the column count into
        // outNum[0]; a one-element array acts as the second return value.
        final int[] outNum = new int[1];
        final int columnWidth = Util.determineThumbnailSize(getActivity(), outNum);
        mGridView.setColumnWidth(columnWidth);
        mGridView.setNumColumns(outNum[0]);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        searchQuery.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Closes the keyboard as soon as the search field loses focus.
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Each tap records an analytics event and rebuilds the grid from the current query.
        performLookup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(getActivity(), AppConsts.MIXPANEL_TOKEN);
                mixpanel.track("Business card search");

                initGridView();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Item ids come from the adapter, for example id 42 gives CONTENT_URI with "/42" appended,
     * which is set as the data of the DocumentActivity intent.
     */
    public class DocumentClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BusinessCardSearchAdapter.DocumentViewHolder holder = (BusinessCardSearchAdapter.DocumentViewHolder) view.getTag();
            final Intent i = new Intent(getActivity(), DocumentActivity.class);
            final long itemId = mSearchAdapter.getItemId(position);
            Uri uri = Uri.withAppendedPath(DocumentContentProvider.CONTENT_URI, String.valueOf(itemId));
            i.setData(uri);
            startActivity(i);

        }
    }

    private class FingerTracker implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            final int action = event.getAction();
            // Posts an update on finger release unless a fling is running; in that case the scroll
            // listener handles the update when the fling ends.
            mFingerUp = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
            if (mFingerUp && mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                postDocumentThumbnails();
            }
            // Returns false so the grid still receives the event and goes on scrolling and
            // clicking normally.
            return false;
        }
    }

    @SuppressWarnings("ParameterNameDiffersFromOverriddenParameter")
    private static class ScrollHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_UPDATE_THUMBNAILS:
                    final BusinessCardFragment fragment = (BusinessCardFragment) msg.obj;
                    fragment.updateDocumentThumbnails();
                    break;
            }
        }
    }

    private class DocumentScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            // On leaving FLING, the update runs at once if the finger is already up; otherwise it
            // waits 550 ms, which lets a new drag start without loading thumbnails.
            if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING && scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {

                final Handler handler = mScrollHandler;
                final Message message = handler.obtainMessage(MESSAGE_UPDATE_THUMBNAILS, BusinessCardFragment.this);
                handler.removeMessages(MESSAGE_UPDATE_THUMBNAILS);
                handler.sendMessageDelayed(message, mFingerUp ? 0 : DELAY_SHOW_THUMBNAILS);
                mPendingThumbnailUpdate = true;
            } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                mPendingThumbnailUpdate = false;
                mScrollHandler.removeMessages(MESSAGE_UPDATE_THUMBNAILS);
            }

            // Stored last, so the checks above compare the previous state with the new one.
            mScrollState = scrollState;
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibileItemCount, int totalItemCount) {
        }
    }
}
