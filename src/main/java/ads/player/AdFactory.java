/*
 * Builds a media component from a context, JSON data and extra arguments.
 */
package ads.player;

import android.content.Context;

import org.json.JSONObject;

public interface AdFactory {
    MediaComponent create(Context context, JSONObject json, Object... params);
}
