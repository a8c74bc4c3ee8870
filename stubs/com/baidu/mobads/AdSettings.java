/*
 * Stand-in for the Baidu ad SDK (com.baidu.mobads): keeps the keywords it is given.
 */
package com.baidu.mobads;

public class AdSettings {
    private static String[] s_keys = new String[0];

    public static void setKey(String[] keys) {
        s_keys = keys;
    }
}
