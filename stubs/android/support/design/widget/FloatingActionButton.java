// Stand-in for the support design library's FloatingActionButton, which no registry serves at a
// version with this package. A plain ImageButton; it is inflated from a layout.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
