/*
 * Static entry points taking an Application at start-up, a screen name, or a category and action
 * with an optional label.
 */
package com.ixvovio;

import android.app.Application;

public class Analytics {
    public static void init (Application app){
    }

    public static void sendScreenName (String name){
    }

    public static void sendCategory (String category, String action) {
    }

    public static void sendCategory (String category, String action, String label){
    }
}
