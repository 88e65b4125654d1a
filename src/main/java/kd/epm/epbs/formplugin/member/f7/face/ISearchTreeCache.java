/*
 * Default methods that keep the current tree and property search state in the page cache as JSON.
 * Passing null removes an entry instead of storing it, and the property entry is read back as a
 * plain map, not as a DynamicObject.
 */
package kd.epm.epbs.formplugin.member.f7.face;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.member.f7.F7Member;

import org.jetbrains.annotations.NotNull;

/**
 * 树搜索缓存
 *
 */
public interface ISearchTreeCache {


    /**
     * 缓存树搜索的相关数据
     *
     * @param pageCache 缓存
     * @param treeMember 缓存树
     */
    default void cacheSearchTree(@NotNull IPageCache pageCache, F7Member treeMember) {
        // A null member clears the entry so a later search starts without stale state.
        if (treeMember == null) {
            pageCache.remove("TREE_CACHE_SEARCH");
        } else {
            pageCache.put("TREE_CACHE_SEARCH", SerializationUtils.toJsonString(treeMember));
        }
    }


    /**
     * 缓存属性树搜索的相关数据
     *
     * @param pageCache      数据缓存
     * @param propertyValue  缓存树
     */
    default void cacheSearchPropertyTree(@NotNull IPageCache pageCache, DynamicObject propertyValue ) {
        if (propertyValue == null) {
            pageCache.remove("PROPERTY_CACHE_SEARCH");
        } else {
            pageCache.put("PROPERTY_CACHE_SEARCH", SerializationUtils.toJsonString(propertyValue));
        }
    }


    /**
     * 清除属性树中的缓存
     *
     * @param pageCache    数据缓存
     */
    default void clearSearchPropertyCache(@NotNull IPageCache pageCache) {
        cacheSearchPropertyTree(pageCache, null);
    }


    /**
     * 从缓存获取属性树缓存
     *
     * @param pageCache    数据缓存
     * @return Map<String, Object>
     */
    default Map<String, Object> getSearchPropertyByCache(@NotNull IPageCache pageCache) {
        String _cacheStr = pageCache.get("PROPERTY_CACHE_SEARCH");
        if (StringUtils.isNotEmpty(_cacheStr)) {
            // The cached text is parsed as a generic Map, so callers get field values by key; a
            // missing or empty entry yields null.
            return SerializationUtils.fromJsonString(_cacheStr, Map.class);
        }
        return null;
    }
}
