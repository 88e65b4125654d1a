/*
 * Keeps the user's multi-select choices for a data-model list in the page cache between requests.
 * Writing turns the map into JSON, gzip-compresses it and stores the bytes as base64; reading
 * reverses these steps. A null or empty selection removes the entry, and reading a missing entry
 * yields a new empty LinkedHashMap, so readers never get null.
 */
package kd.epm.epbs.formplugin.importscheme.face;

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

/**
 * description: 清单多选 选中数据页面缓存
 *
 */

public interface IDmSelectedF7Cache {

    /**
     * description: 缓存选中数据
     *
     * @param pageCache
     * @param selectedBaseData
     */
    default void cacheSelectBaseData(@NotNull IPageCache pageCache, Map<String, SelectedBaseData> selectedBaseData) {

        // An empty map is never stored; removing the key makes a later read return a fresh empty
        // map.
        if (selectedBaseData == null || selectedBaseData.isEmpty()) {
            pageCache.remove("LIST_DATAMODEL_CACHE_SELECT");
        } else {
            pageCache.put("LIST_DATAMODEL_CACHE_SELECT",
                    SerializationUtils.serializeToBase64(GZIPUtils.compress(JSON.toJSONString(selectedBaseData))));
        }
    }

    /**
     * description: 从缓存中获取已选择id数据
     *
     * @param pageCache
     */
    default LinkedHashMap<String, SelectedBaseData> getSelectedIdsFromCache(@NotNull IPageCache pageCache) {
        LinkedHashMap<String, SelectedBaseData> selectedBaseData;
        String _cacheStr = pageCache.get("LIST_DATAMODEL_CACHE_SELECT");
        if (StringUtils.isNotEmpty(_cacheStr)) {
            // Decoding runs in the reverse order of the write: base64 to bytes, gunzip to JSON
            // text, then parse into the map.
            _cacheStr = GZIPUtils.uncompressToString(
                    (byte[]) SerializationUtils.deSerializeFromBase64(_cacheStr));
            selectedBaseData = (LinkedHashMap<String, SelectedBaseData>) JSONUtils.parse(
                    _cacheStr,
                    this.getSelectBaseDataType());
        } else {
            selectedBaseData = new LinkedHashMap<>(16);
        }
        return selectedBaseData;
    }


    /**
     * The anonymous TypeReference subclass keeps the full generic type available at runtime, so
     * the parser can build SelectedBaseData values in an insertion-ordered map.
     */
    default TypeReference getSelectBaseDataType() {
        return new TypeReference<LinkedHashMap<String, SelectedBaseData>>() {
        };
    }
}
