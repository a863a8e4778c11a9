// Stand-in for appcompat-v7's internal ContextThemeWrapper (appcompat-v7 22.x and older), which no
// served appcompat version still has. The framework's ContextThemeWrapper does the same job.
package android.support.v7.internal.view;

import android.content.Context;

public class ContextThemeWrapper extends android.view.ContextThemeWrapper {

    public ContextThemeWrapper(Context base, int themeResId) {
        super(base, themeResId);
    }
}
