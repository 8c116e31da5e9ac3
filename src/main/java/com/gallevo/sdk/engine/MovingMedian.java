/*
 * median returns the middle of a list. smooth slides a fixed window over the data, takes each
 * window's median, and pads both ends with the first and last medians.
 */
package com.gallevo.sdk.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MovingMedian {
    private int windowSize;

    public MovingMedian(int windowSize) {
        this.windowSize = windowSize;
    }

    public static Double median(List<Double> m) {
        if (m == null || m.size() == 0) {
            return null;
        }
        List<Double> arr = new ArrayList<Double>(m);
        Collections.sort(arr);
        // Even sizes average the two middle values: 4, 1, 3, 2 sorts to 1, 2, 3, 4 and gives 2.5.
        if (arr.size() % 2 == 0) {
            return (arr.get(arr.size() / 2) + arr.get(arr.size() / 2 - 1)) / 2;
        } else {
            return arr.get(arr.size() / 2);
        }
    }

    public List<Double> smooth(List<Double> data) {
        List<Double> summary = new ArrayList<Double>();
        double start, end;

        if (this.windowSize == 0) {
            return summary;
        }

        // Input shorter than the window comes back as the same list, unsmoothed.
        if (data.size() < this.windowSize) {
            return data;
        }

        for (int i = 0; i <= data.size() - this.windowSize; i++) {
            summary.add(MovingMedian.median(data.subList(i, i + this.windowSize)));
        }
        start = summary.get(0);
        end = summary.get(summary.size() - 1);
        // With window 3 and five inputs there are three medians, and one copy each of the first
        // and last is added, giving five values again.
        for (int i = 0; i < this.windowSize / 2; i++) {
            summary.add(0, start);
            summary.add(summary.size() - 1, end);
        }
        return summary;
    }
}
