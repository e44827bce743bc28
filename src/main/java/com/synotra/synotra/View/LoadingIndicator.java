package com.synotra.synotra.View;

import android.view.View;

import com.synotra.synotra.R;

public class LoadingIndicator {

    public static void start(View view) {
        getIndicatorView(view).setVisibility(View.VISIBLE);
    }

    /**
     * A view that is already gone, as when a reply comes after the user left its screen, has no
     * indicator to stop.
     */
    public static void stop(View view) {
        if (view != null) {
            getIndicatorView(view).setVisibility(View.GONE);
        }
    }

    /**
     * Finds R.id.loading_indicator inside the given container; start and stop need that view
     * present.
     */
    private static View getIndicatorView(View container) {
        return container.findViewById(R.id.loading_indicator);
    }
}
