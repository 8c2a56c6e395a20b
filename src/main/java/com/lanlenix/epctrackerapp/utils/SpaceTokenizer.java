/*
 * Splits comment text into whitespace-delimited words so a MultiAutoCompleteTextView can complete
 * the word under the cursor and put a space after the chosen completion.
 */
package com.lanlenix.epctrackerapp.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

/**
 *
 * Tokenizer for mentions in comments
 *
 */
public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {
    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;

        // Walks left until the previous character is whitespace; for "hi @jo" with the cursor at 6
        // it stops at 3, so the token is "@jo".
        while ((i > 0) && (false == Character.isWhitespace(text.charAt(i - 1)))) {
            i--;
        }
        // Then skips leading whitespace, never moving past the cursor.
        while ((i < cursor) && (Character.isWhitespace(text.charAt(i)))) {
            i++;
        }

        return i;
    }

    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        int len = text.length();

        // Scans right from the cursor; the token ends at the first whitespace, or at the text
        // length if there is none.
        while (i < len) {
            if (Character.isWhitespace(text.charAt(i))) {
                return i;
            } else {
                i++;
            }
        }

        return len;
    }

    public CharSequence terminateToken(CharSequence text) {
        int i = text.length();

        while ((i > 0) && (Character.isWhitespace(text.charAt(i - 1)))) {
            i--;
        }

        if (i > 0 && Character.isWhitespace(text.charAt(i - 1))) {
            return text;
        } else {
            // For styled text, the copy with the added space keeps the original spans at the same
            // offsets.
            if (text instanceof Spanned) {
                SpannableString sp = new SpannableString(text + " ");
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
                return sp;
            } else {
                return text + " ";
            }
        }
    }
}
