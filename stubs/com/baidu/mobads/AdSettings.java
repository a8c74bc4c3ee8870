/*
 * Stand-in for the Baidu ad SDK (com.baidu.mobads): placeholder ads use no keywords.
 */
package com.baidu.mobads;

public class AdSettings {
    public static void setKey(String[] keys) {
    }
}
