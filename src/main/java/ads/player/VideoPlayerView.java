/*
 * Abstract FrameLayout base for view-based players; subclasses implement all VideoPlayer2 methods.
 */
package ads.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class VideoPlayerView extends FrameLayout implements VideoPlayer2 {

    /**
     * Only the three-argument view constructor exists, so subclasses must pass a style attribute.
     */
    public VideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
