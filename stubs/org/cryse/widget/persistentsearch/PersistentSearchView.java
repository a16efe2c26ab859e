// Stand-in for the persistentsearch library (not served by any registry): a search bar with a home
// button, a text field (touching it opens editing), a voice button when a delegate is set, and the
// suggestions of its builder for the typed term below it. The keyboard's search action searches.
package org.cryse.widget.persistentsearch;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collection;
import java.util.List;

public class PersistentSearchView extends LinearLayout {

    public interface HomeButtonListener {
        void onHomeButtonClick();
    }

    public interface SearchListener {
        void onSearchEditOpened();

        void onSearchEditClosed();

        boolean onSearchEditBackPressed();

        void onSearchExit();

        void onSearchTermChanged(String term);

        void onSearch(String text);

        void onSearchCleared();
    }

    private static final int MAX_SUGGESTIONS = 5;

    private final EditText editText;
    private final ImageButton voiceButton;
    private final LinearLayout suggestions;
    private HomeButtonListener homeButtonListener;
    private SearchListener searchListener;
    private SearchSuggestionsBuilder suggestionBuilder;
    private VoiceRecognitionDelegate voiceDelegate;
    private boolean editing;

    public PersistentSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        ImageButton home = new ImageButton(context);
        home.setImageResource(android.R.drawable.ic_menu_revert);
        home.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editing) {
                    cancelEditing();
                    return;
                }
                if (searchListener != null) {
                    searchListener.onSearchExit();
                }
                if (homeButtonListener != null) {
                    homeButtonListener.onHomeButtonClick();
                }
            }
        });
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setHint(android.R.string.search_go);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    openEditing();
                }
            }
        });
        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditing();
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String term = s.toString();
                if (searchListener != null) {
                    searchListener.onSearchTermChanged(term);
                    if (term.isEmpty()) {
                        searchListener.onSearchCleared();
                    }
                }
                showSuggestions(term);
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        voiceButton = new ImageButton(context);
        voiceButton.setImageResource(android.R.drawable.ic_btn_speak_now);
        voiceButton.setVisibility(GONE);
        voiceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                voiceDelegate.onStartVoiceRecognition();
            }
        });
        bar.addView(home);
        bar.addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(voiceButton);
        addView(bar);
        suggestions = new LinearLayout(context);
        suggestions.setOrientation(VERTICAL);
        addView(suggestions);
    }

    public void setVoiceRecognitionDelegate(VoiceRecognitionDelegate delegate) {
        voiceDelegate = delegate;
        voiceButton.setVisibility(delegate != null ? VISIBLE : GONE);
    }

    public void setHomeButtonListener(HomeButtonListener listener) {
        homeButtonListener = listener;
    }

    public void setSuggestionBuilder(SearchSuggestionsBuilder builder) {
        suggestionBuilder = builder;
    }

    public void setSearchListener(SearchListener listener) {
        searchListener = listener;
    }

    public boolean isEditing() {
        return editing;
    }

    private void openEditing() {
        if (!editing) {
            editing = true;
            if (searchListener != null) {
                searchListener.onSearchEditOpened();
            }
            showSuggestions(editText.getText().toString());
        }
    }

    public void cancelEditing() {
        if (editing) {
            editing = false;
            suggestions.removeAllViews();
            editText.clearFocus();
            if (searchListener != null) {
                searchListener.onSearchEditClosed();
            }
        }
    }

    /** Fills the text field with the first recognised phrase and searches it. */
    public void populateEditText(List<String> matches) {
        if (matches != null && !matches.isEmpty()) {
            editText.setText(matches.get(0));
            search(matches.get(0));
        }
    }

    private void search(String text) {
        cancelEditing();
        if (searchListener != null) {
            searchListener.onSearch(text);
        }
    }

    private void showSuggestions(String term) {
        suggestions.removeAllViews();
        if (!editing || suggestionBuilder == null) {
            return;
        }
        Collection<SearchItem> items = term.isEmpty()
                ? suggestionBuilder.buildEmptySearchSuggestion(MAX_SUGGESTIONS)
                : suggestionBuilder.buildSearchSuggestion(MAX_SUGGESTIONS, term);
        if (items == null) {
            return;
        }
        for (final SearchItem item : items) {
            TextView row = new TextView(getContext());
            row.setText(item.getTitle());
            row.setPadding(24, 16, 24, 16);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    editText.setText(item.getValue());
                    search(item.getValue());
                }
            });
            suggestions.addView(row);
        }
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (editing && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (searchListener == null || !searchListener.onSearchEditBackPressed()) {
                cancelEditing();
            }
            return true;
        }
        return super.dispatchKeyEventPreIme(event);
    }
}
