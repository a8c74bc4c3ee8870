/*
 * Stand-in for the Baidu ad SDK (com.baidu.mobads). Ad services are not rebuilt: this SDK serves
 * plain placeholder ads and reaches no network.
 */
package com.baidu.mobads;

import android.content.Context;

public class BaiduManager {
    public static void init(Context context) {
    }
}
