/* Plain stand-in for the in-app message library's view binding of its message cell layout (trumpet_promo_cell). */
package databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melrolin.R;
import com.torverel.trumpet.ui.cell.MessageSmallCellView;

public final class PromoCellBinding {
    public final MessageSmallCellView cell;

    private PromoCellBinding(MessageSmallCellView cell) {
        this.cell = cell;
    }

    public MessageSmallCellView getRoot() {
        return cell;
    }

    public static PromoCellBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        MessageSmallCellView cell = (MessageSmallCellView) inflater.inflate(R.layout.trumpet_promo_cell, parent, false);
        if (attachToParent) {
            parent.addView(cell);
        }
        return new PromoCellBinding(cell);
    }
}
