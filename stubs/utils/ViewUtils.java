/* Stand-in for the email-collection library's view helpers: find a context's activity, span tokens. */
package utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;

public final class ViewUtils {
    private ViewUtils() {
    }

    /** The activity the context is or wraps, or null. */
    public static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * For each token, the text between its first two occurrences gets that token's spans, and the
     * two occurrences are removed. A token without a pair is left as it is.
     */
    public static CharSequence spanTokens(CharSequence text, String[] tokens, CharacterStyle[][] spans) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];
            int start = builder.toString().indexOf(token);
            int end = start < 0 ? -1 : builder.toString().indexOf(token, start + token.length());
            if (end < 0) {
                continue;
            }
            builder.delete(end, end + token.length());
            builder.delete(start, start + token.length());
            for (CharacterStyle span : spans[i]) {
                builder.setSpan(span, start, end - token.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }
}
