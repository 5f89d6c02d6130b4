/*
 * Thin wrappers over android.util.Log that write every message at error level under the tag
 * "DebugTools", plus helpers that read the caller's line number or method name from a freshly
 * built stack trace.
 */
package com.prinodex.metaplugin.common;

import android.util.Log;

public class DebugTools {
    private static String TAG = "DebugTools";

    public static void printVariable(String varName,String val) {
        Log.e(TAG,varName+"="+val);
    }

    public static final void trace(){
        Log.e(TAG,"line: " + new Exception().getStackTrace()[1].getLineNumber());
    }

    public static void log(String message) {
        Log.e(TAG,message);
    }

    public static final int __LINE__() {
        // Index 0 is this method itself, so index 1 is whoever called it.
        StackTraceElement[] stackTraceElements = new Exception().getStackTrace();
        StackTraceElement stackTraceElement = stackTraceElements[1];
        return stackTraceElement.getLineNumber();
    }

    public static final String __Method__() {
        StackTraceElement[] stackTraceElements = new Exception().getStackTrace();
        StackTraceElement stackTraceElement = stackTraceElements[1];
        return stackTraceElement.getMethodName();
    }
}
