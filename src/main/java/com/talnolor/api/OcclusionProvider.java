/*
 * Contract for external occlusion sources, queried through OcclusionApi.
 */
package com.talnolor.api;

import net.minecraft.class_243;

public interface OcclusionProvider {
    /**
     * 返回0..1,1=完全阻挡 返回float.NaN表示委托给内部路径
     */
    float getOcclusionAt(class_243 soundPos, class_243 listenerPos);
}
