package com.mivania.adlayer;

import android.view.View;

/**
 * A banner the banner manager hands out: its view goes into the host's layout.
 */
public interface ADLBanner {
    View adView();
}
