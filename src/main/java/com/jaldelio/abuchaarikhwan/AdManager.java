package com.jaldelio.abuchaarikhwan;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the app's ad network, which is not part of this project. It shows no ads: the
 * content-ad container is hidden, and the other calls do nothing.
 */
public class AdManager {
    /**
     * Setting GONE takes the container out of the layout, so no empty space is left where an ad
     * would go.
     */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        container.setVisibility(View.GONE);
    }

    public static void refresh() {
    }

    public static void onInterstitialHandled() {
    }
}
