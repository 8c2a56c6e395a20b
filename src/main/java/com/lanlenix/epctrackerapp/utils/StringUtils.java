package com.lanlenix.epctrackerapp.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lanlenix.epctrackerapp.R;

/**
 * Class Utils for proccessing strings to reuse
 *
 */
public class StringUtils {
    /**
     * Used to trimming the white spaces in the string from right to left
     * @param source
     * @return
     */
    public static CharSequence trimTrailingWhitespace(CharSequence source) {

        // Null input gives an empty string, never null.
        if(source == null)
            return "";

        int i = source.length();

        // loop back to the first non-whitespace character
        while (--i >= 0 && Character.isWhitespace(source.charAt(i))) {
        }

        // i ends on the last non-whitespace index, or -1 when all is whitespace, which gives an
        // empty result. For example, "ab  " gives i = 1 and returns "ab".
        return source.subSequence(0, i+1);
    }

    /**
     * Get display message for activity data given username
     * @param activity
     * @param display_name
     * @return
     */
    @NonNull
    public static String colorUserName(Context activity, String display_name) {
        // The mask drops the alpha byte, so at most six hex digits remain; toHexString omits
        // leading zeros.
        String hexColor = Integer.toHexString(activity.getResources().getColor(R.color
            .general_mention_color) & 0xffffff);
        return activity.getString(R.string.change_username_color, hexColor, display_name);
    }

    public static String join(Object[] array, char separator, int startIndex, int endIndex)
    {
        if (array == null)
        {
            return null;
        }
        // A null array gives null, and an empty or reversed range gives "". Null elements add
        // nothing but are still separated.
        int bufSize = endIndex - startIndex;
        if (bufSize <= 0)
        {
            return "";
        }

        // Starting capacity assumes about 16 characters per element.
        bufSize *= 16;
        StringBuilder buf = new StringBuilder(bufSize);

        for (int i = startIndex; i < endIndex; i++)
        {
            if (i > startIndex)
            {
                buf.append(separator);
            }
            if (array[i] != null)
            {
                buf.append(array[i]);
            }
        }
        return buf.toString();
    }

    /**
     * Tags become spaces so the words around them stay apart. Null gives "".
     */
    public static String removeAllHTMLTags(String html){
        return html == null ? "" :
                html.replaceAll("<(.*?)\\>", " ")
                    .replaceAll("<(.*?)\\\n", " ")
                    .replaceFirst("(.*?)\\>", " ").replaceAll("&nbsp;", " ")
                    .replaceAll("&gt;", ">")
                    .replaceAll("&lt;", "<").replaceAll("&amp;", "&");
    }
}
