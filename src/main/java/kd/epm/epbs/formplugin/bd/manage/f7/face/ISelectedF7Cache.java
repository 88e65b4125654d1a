/*
 * Keeps the user's current F7 selection, a map from id string to SelectedBaseData, in the page
 * cache across requests. Writing turns the map into fastjson JSON, gzips it and Base64-encodes the
 * bytes; reading runs the same steps in reverse. A null or empty map removes the cache key, so the
 * next read yields a fresh empty map.
 */
package kd.epm.epbs.formplugin.bd.manage.f7.face;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.epm.epbs.business.bd.manage.f7.SelectedBaseData;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public interface ISelectedF7Cache {

    /**
     * The value goes through JSON, then GZIP bytes, then a Base64 string, because the page cache
     * stores strings.
     */
    default void cacheSelectBaseData(@NotNull IPageCache pageCache, Map<String, SelectedBaseData> selectedBaseData) {
        if (selectedBaseData != null && !selectedBaseData.isEmpty()) {
            String data = JSON.toJSONString(selectedBaseData);
            byte[] compressed = GZIPUtils.compress(data);
            data = SerializationUtils.serializeToBase64(compressed);
            pageCache.put("LIST_BASEDATA_CACHE_SELECT", data);
        } else {
            pageCache.remove("LIST_BASEDATA_CACHE_SELECT");
        }

    }

    /**
     * Always returns a mutable LinkedHashMap, so callers can edit it and write it back through
     * cacheSelectBaseData while keeping the stored order; a missing or empty entry gives a new map
     * with initial capacity 16.
     */
    default LinkedHashMap<String, SelectedBaseData> getSelectedIdsFromCache(@NotNull IPageCache pageCache) {
        String cacheStr = pageCache.get("LIST_BASEDATA_CACHE_SELECT");
        LinkedHashMap<String, SelectedBaseData> selectedBaseData;
        if (StringUtils.isNotEmpty(cacheStr)) {
            byte[] compressed = (byte[]) SerializationUtils.deSerializeFromBase64(cacheStr);
            cacheStr = GZIPUtils.uncompressToString(compressed);
            selectedBaseData = (LinkedHashMap) JSONUtils.parse(cacheStr, getSelectBaseDataType());
        } else {
            selectedBaseData = new LinkedHashMap(16);
        }
        return selectedBaseData;
    }

    /**
     * The anonymous TypeReference subclass carries the full generic type LinkedHashMap<String,
     * SelectedBaseData> into JSONUtils.parse.
     */
    default TypeReference getSelectBaseDataType() {
        return new TypeReference<LinkedHashMap<String, SelectedBaseData>>() { };
    }
}
