/*
 * Keeps its toggle buttons in an insertion-ordered map from view to Typeface style. All styling
 * goes through applyStyle, which both the buttons' click handlers and a TextWatcher call. The
 * watcher records the range just inserted and then applies every toggle that is on to that range,
 * so typed characters pick up the active styles. setTextHTML loads HTML with mLoading set, so the
 * loaded text is not restyled, and getTextHTML turns the spans back into HTML.
 */
package com.lanlenix.epctrackerapp.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.MultiAutoCompleteTextView;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.utils.SpaceTokenizer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Comment editor: text with bold and italics, read and written as HTML, and "@" mentions
 * completed from the adapter. A toggle button (the bold or the italics one, told apart by id)
 * styles the selected text and the text typed while it is on.
 */
public class RichEditText extends MultiAutoCompleteTextView {

    /**
     * Order of addition decides the order in which styles are applied to typed text.
     */
    private final Map<View, Integer> mToggles = new LinkedHashMap<>();
    /**
     * True only while setTextHTML calls setText, which the watcher must ignore.
     */
    private boolean mLoading;

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTokenizer(new SpaceTokenizer());
        addTextChangedListener(new TextWatcher() {
            // Range of the last change, from start to start+count; a pure deletion gives count 0,
            // so afterTextChanged does nothing.
            private int mStart, mEnd;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mStart = start;
                mEnd = start + count;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mLoading || mStart >= mEnd) {
                    return;
                }
                for (Map.Entry<View, Integer> toggle : mToggles.entrySet()) {
                    if (isOn(toggle.getKey())) {
                        applyStyle(toggle.getValue(), true, mStart, mEnd);
                    }
                }
            }
        });
    }

    public void addToogleButton(View button) {
        // Only the ItalicsButton id means italics; any other view becomes a bold toggle.
        final int style = button.getId() == R.id.ItalicsButton ? Typeface.ITALIC : Typeface.BOLD;
        mToggles.put(button, style);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checkable views flip their own checked state on click; other views use the
                // selected flag as their on/off state, and isOn reads whichever applies.
                if (!(v instanceof Checkable)) {
                    v.setSelected(!v.isSelected());
                }
                // The selection ends are ordered because a backward selection has its start after
                // its end; with no selection the range is empty and applyStyle returns, so only
                // the toggle state changes, and that state styles later typing.
                applyStyle(style, isOn(v), Math.min(getSelectionStart(), getSelectionEnd()),
                        Math.max(getSelectionStart(), getSelectionEnd()));
            }
        });
    }

    public void setClearButton(View button, OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    /**
     * Every toggle is switched off before the text is cleared, so typing afterwards starts
     * unstyled.
     */
    public void clearRichEdit() {
        for (View toggle : mToggles.keySet()) {
            if (toggle instanceof Checkable) {
                ((Checkable) toggle).setChecked(false);
            } else {
                toggle.setSelected(false);
            }
        }
        setText("");
    }

    public void setTextHTML(String html) {
        mLoading = true;
        // Passing false to setText skips the completion filtering; mLoading keeps the watcher from
        // styling the whole loaded text with the toggles that are on.
        setText(Html.fromHtml(html), false);
        mLoading = false;
        setSelection(length());
    }

    public String getTextHTML() {
        // trim drops the whitespace that toHtml leaves around its markup.
        return Html.toHtml(getText()).trim();
    }

    private static boolean isOn(View toggle) {
        return toggle instanceof Checkable ? ((Checkable) toggle).isChecked() : toggle.isSelected();
    }

    /** Sets or removes the style on start..end, joining it with touching spans of that style. */
    private void applyStyle(int style, boolean on, int start, int end) {
        if (start >= end) {
            return;
        }
        Editable text = getText();
        int from = start, to = end;
        // Example with bold switched on over 5..8 and an existing bold span at 2..6: that span is
        // removed and one span at 2..8 replaces it. Switching bold off over 5..8 instead leaves a
        // span at 2..5, plus one starting at 8 if the old span ran past 8.
        for (StyleSpan span : text.getSpans(start, end, StyleSpan.class)) {
            if (span.getStyle() != style) {
                continue;
            }
            int s = text.getSpanStart(span), e = text.getSpanEnd(span);
            text.removeSpan(span);
            if (on) {
                from = Math.min(from, s);
                to = Math.max(to, e);
            } else {
                if (s < start) {
                    // The pieces are EXCLUSIVE_EXCLUSIVE, as is the main span, so text typed at a
                    // span's edge is styled only by the watcher and only while a toggle is on.
                    text.setSpan(new StyleSpan(style), s, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (e > end) {
                    text.setSpan(new StyleSpan(style), end, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        if (on) {
            text.setSpan(new StyleSpan(style), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
