/*
 * Picks an occlusion ray count by distance: the configured near count below 8, the mid count below
 * 32, otherwise one.
 */
package com.talnolor.occlusion;

import com.talnolor.TalnoLorClient;

public class RayLodStrategy {
    public static int getRayCount(double distance) {
        int near = TalnoLorClient.getConfig().phase4.occlusionRayLodNear;
        int mid = TalnoLorClient.getConfig().phase4.occlusionRayLodMid;
        if (distance < 8.0) return near;
        if (distance < 32.0) return mid;
        return 1;
    }
}
