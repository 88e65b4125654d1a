/*
 * Default methods that store and read the id of the node selected in the left tree under a single
 * page-cache key.
 */
package kd.epm.epbs.formplugin.member.f7.face;

import kd.bos.form.IPageCache;
import kd.epm.epbs.common.util.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 树缓存
 *
 */
public interface ITreeCache {


    /**
     * 左树已选节点
     *
     * @param pageCache 数据缓存
     * @param nodeId    节点id
     */
    default void cacheNodeId(@NotNull IPageCache pageCache, String nodeId) {
        // An empty or null id removes the entry, so afterwards no node id is stored.
        if (StringUtils.isNotEmpty(nodeId))
            pageCache.put("NODE_MEMBER_CACHE_SELECT", nodeId);
        else
            pageCache.remove("NODE_MEMBER_CACHE_SELECT");
    }



    /**
     * 左树已选节点
     *
     * @param pageCache 缓存
     * @return 节点id
     */
    default String getCacheNodeId(@NotNull IPageCache pageCache) {
        return pageCache.get("NODE_MEMBER_CACHE_SELECT");
    }
}
