/*
 * A named stopwatch: tic records a start instant and toc an end instant. getTimeCost reports the
 * gap in milliseconds, and printTimeCost logs that figure and returns it.
 */
package com.prinodex.metaplugin.common;

import android.os.Build;

import java.time.Duration;
import java.time.Instant;

public class TimeCost {
    String name;
    Instant t1, t2;

    public TimeCost(String name) {
        this.name = name;
    }

    public void tic() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        t1 = Instant.now();
    }

    public void toc() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        t2 = Instant.now();
    }

    public double getTimeCost() {
        // Returns -1 below API 26, or if either tic or toc was never called.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || t1 == null || t2 == null) return -1;
        Duration duration = Duration.between(t1, t2);
        long nanos = duration.toNanos();
        // Float division keeps the fraction, so 1,500,000 ns gives 1.5.
        return nanos / 1000000f;
    }

    public String printTimeCost() {
        double timeCost = getTimeCost();
        String printStr = "[TimeCost] %s: %.3fms";
        printStr = String.format(printStr,name,timeCost);
        DebugTools.log(printStr);
        return printStr;
    }
}
