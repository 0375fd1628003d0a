/* Plain stand-in for the in-app message library's view binding of its icon layout (trumpet_icon). */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melrolin.R;

public final class TrumpetIconBinding {
    private final View root;
    public final ImageView icon;
    public final View dot;

    private TrumpetIconBinding(View root, ImageView icon, View dot) {
        this.root = root;
        this.icon = icon;
        this.dot = dot;
    }

    public View getRoot() {
        return root;
    }

    /** The layout is a merge: its views go into parent, which is the root. */
    public static TrumpetIconBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        inflater.inflate(R.layout.trumpet_icon, parent);
        return new TrumpetIconBinding(parent, parent.findViewById(R.id.trumpet_icon), parent.findViewById(R.id.trumpet_dot));
    }
}
