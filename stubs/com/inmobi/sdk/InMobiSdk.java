/*
 * Stand-in for the InMobi ad SDK (com.inmobi). Ad services are not rebuilt: this SDK serves plain
 * placeholder ads and reaches no network.
 */
package com.inmobi.sdk;

import android.content.Context;

public class InMobiSdk {
    public static void init(Context context, String accountId) {
    }
}
