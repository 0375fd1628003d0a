package com.melrolin.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;

/**
 * Text styling helpers.
 */
public class StringUtils {

    /**
     * Applies the styles to the text between each pair of tokens and removes the tokens: "a [c]b[c]
     * c" with token "[c]" styles "b". An unpaired last token is left as it is.
     */
    public static CharSequence setSpanBetweenTokens(CharSequence text, String token, CharacterStyle... styles) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        int start = builder.toString().indexOf(token);
        while (start >= 0) {
            int end = builder.toString().indexOf(token, start + token.length());
            if (end < 0) {
                break;
            }
            builder.delete(end, end + token.length());
            builder.delete(start, start + token.length());
            for (CharacterStyle style : styles) {
                builder.setSpan(CharacterStyle.wrap(style), start, end - token.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            start = builder.toString().indexOf(token, end - token.length());
        }
        return builder;
    }
}
