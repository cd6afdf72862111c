/*
 * Thin wrappers over Android Log and System.out that use a fixed tag per level, except d(TAG,
 * msg); each call is dropped when the debug flag is false.
 */
package com.selvovel.util;

import android.util.Log;

/**
 * 日志打印 
 *
 */
public class MyLog {
    /**
     * A compile-time constant, so setting it to false silences every log call made through this
     * class.
     */
    static final boolean debug = true; //标记开关
     
    public static void d(String msg) {
        if (debug)
            Log.d("debug -->>", msg);
    }
    
    public static void d(String TAG,String msg) {
        if (debug)
            Log.d(TAG, msg);
    }
    
    public static void e(String msg) {
        if (debug)
            Log.e("error -->>", msg);
    }
    
    public static void i(String msg) {
        if (debug)
            Log.i("info -->>", msg);
    }
    
    public static void v(String msg) {
        if (debug)
            Log.v("verbose -->>", msg);
    }
    
    public static void print(String msg) {
        if (debug)
            System.out.println(msg);
    }
}
