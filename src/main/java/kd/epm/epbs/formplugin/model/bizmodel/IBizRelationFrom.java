/*
 * Keeps JSON snapshots in the page cache, one per id, so later calls on the same page can read
 * them back: a combo field info list under a COMBOX_CACHE_ key and a base-data member map under a
 * base_member_cache key. Writers serialize with fastjson and readers parse the text back into
 * typed collections, so each read yields newly built objects rather than the ones stored.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.epm.epbs.business.bd.manage.f7dy.entity.FieldF7DyInfo;
import kd.epm.epbs.business.model.bizmodel.er.RelationViewBaseDatasBean;

import org.jetbrains.annotations.NotNull;

public interface IBizRelationFrom extends IBizDataModelForm {

    /**
     * The id is appended straight onto the prefix, e.g. id 42 gives the key base_member_cache42.
     */
    String BASE_MEMBER_CACHE = "base_member_cache";
    String ENTRYENTITY = "entryentity";

    String BASEDATA_ENTRYENTITY = "basedataentryentity";

    String DIM_VIEW = "dimview";

    String DIM_VIEW_COL = "dimview";


    default void setComboxPagCache(long id, List<FieldF7DyInfo> fieldF7DyInfoList) {
        // Each id has its own entry, so lists cached for different ids do not overwrite each
        // other.
        getView().getPageCache().put("COMBOX_CACHE_" + id, JSON.toJSONString(fieldF7DyInfoList));
    }

    default List<FieldF7DyInfo> getComboxPagCache(long id) {
        String comboxCache = getView().getPageCache().get("COMBOX_CACHE_" + id);
        // If nothing was cached for this id, the text is null and fastjson returns null, so
        // callers must handle a null list.
        return JSON.parseObject(comboxCache, new TypeReference<List<FieldF7DyInfo>>() {
        });
    }

    /**
     * 缓存基础数据成员
     *
     * @param pageCache 缓存
     * @param bizModelRelation  基础数据成员集合
     * @param id
     */
    default void cacheBaseDataMember(@NotNull IPageCache pageCache, Map<String, RelationViewBaseDatasBean> bizModelRelation, Long id) {

        // A null or empty map removes the entry instead of storing it, so getBaseDataMember then
        // falls back to an empty map.
        if (bizModelRelation == null || bizModelRelation.isEmpty()) {
            pageCache.remove(BASE_MEMBER_CACHE + id);
            return;
        }

        pageCache.put(BASE_MEMBER_CACHE + id, JSON.toJSONString(bizModelRelation));
    }

    /**
     * 获取基础数据成员缓存
     *
     * @param pageCache 缓存
     * @param id
     */
    default LinkedHashMap<String, RelationViewBaseDatasBean> getBaseDataMember(@NotNull IPageCache pageCache, Long id) {
        String selectStr = pageCache.get(BASE_MEMBER_CACHE + id);
        if (selectStr == null) {
            // A missing entry gives an empty map rather than null, and parsing into a
            // LinkedHashMap keeps the key order of the cached JSON text.
            return new LinkedHashMap<>(16);
        }
        return JSON.parseObject(selectStr, new TypeReference<LinkedHashMap<String, RelationViewBaseDatasBean>>() {
        });
    }
}
