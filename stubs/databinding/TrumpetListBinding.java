/* Plain stand-in for the in-app message library's view binding of its list layout (trumpet_list). */
package databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melrolin.R;

public final class TrumpetListBinding {
    public final RecyclerView recycler;

    private TrumpetListBinding(RecyclerView recycler) {
        this.recycler = recycler;
    }

    /** The layout is a merge: its views go into parent. */
    public static TrumpetListBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        inflater.inflate(R.layout.trumpet_list, parent);
        return new TrumpetListBinding(parent.findViewById(R.id.trumpet_recycler));
    }
}
