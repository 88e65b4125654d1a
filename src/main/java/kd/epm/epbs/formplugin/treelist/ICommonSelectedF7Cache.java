/*
 * Shared page-cache storage for a selection. The value is serialized to Base64 under one fixed
 * key, and reading deserializes it back, falling back to a supplied default when nothing is
 * stored. Each implementer chooses T, so the writer and the reader on the same page must agree on
 * it. buildSelectedMember turns rows of several shapes into id, number and name triples for a
 * callback.
 */
package kd.epm.epbs.formplugin.treelist;

import java.util.Collection;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IPageCache;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.function.ThreeConsumer;

import org.jetbrains.annotations.NotNull;

public interface ICommonSelectedF7Cache<T> {
    /**
     * 选中对象进行缓存
     *
     * @param pageCache pageCache
     */
    default void cacheSelectMember(@NotNull IPageCache pageCache, T t) {
        // A null value, an empty collection and an empty map all remove the key, so a later read
        // returns null or the supplier's default rather than an empty value.
        if (t == null
                ||
                (t instanceof Collection && ((Collection) t).isEmpty())
                ||
                (t instanceof Map && ((Map) t).isEmpty())
        ) {
            pageCache.remove("LIST_MEMBER_CACHE_SELECT");
        } else {
            pageCache.put("LIST_MEMBER_CACHE_SELECT", SerializationUtils.serializeToBase64(t));
        }
    }

    /**
     * 选中对象缓存读取
     *
     * @param pageCache pageCache
     * @return 选中对象
     */
    default T getSelectedIdsFromCache(@NotNull IPageCache pageCache) {
        // No supplier is given, so the result is null when nothing is cached.
        return getSelectedIdsFromCacheWithDefault(pageCache, null);
    }

    /**
     * 选中对象缓存读取 此处的supplier可替换为具体对象 （如 LinkedHashMap.class.newInstance()）
     *
     * @param pageCache pageCache
     * @param supplier  为空时的实例构造
     * @return 选中对象
     */
    default T getSelectedIdsFromCacheWithDefault(@NotNull IPageCache pageCache, Supplier<T> supplier) {
        T selectMembers = null;
        String _cacheStr = pageCache.get("LIST_MEMBER_CACHE_SELECT");
        // An absent or empty cached string is treated as no selection.
        if (StringUtils.isNotEmpty(_cacheStr)) {
            // The cast is unchecked, so a value stored with a different T fails only where the
            // caller uses it.
            selectMembers = (T) SerializationUtils.deSerializeFromBase64(_cacheStr);
        }
        if (selectMembers == null
                && supplier != null
        ) {
            selectMembers = supplier.get();
        }
        return (T) selectMembers;
    }

    default void buildSelectedMember(Collection<?> objects, ThreeConsumer<Long, String, String> consumer) {
        Long pk;
        String number;
        String name;
        for (Object _object : objects) {
            // Dynamic objects and rows both read the fields id, number and name.
            if (_object instanceof DynamicObject) {
                pk = ((DynamicObject) _object).getLong("id");
                number = ((DynamicObject) _object).getString("number");
                name = ((DynamicObject) _object).getString("name");
            } else if (_object instanceof Row) {
                pk = ((Row) _object).getLong("id");
                number = ((Row) _object).getString("number");
                name = ((Row) _object).getString("name");
            } else if (_object instanceof ListSelectedRow) {
                number = ((ListSelectedRow) _object).getNumber();
                // The primary key is cast to Long, so a ListSelectedRow with another key type
                // throws ClassCastException.
                pk = (Long) ((ListSelectedRow) _object).getPrimaryKeyValue();
                name = ((ListSelectedRow) _object).getName();
            } else {
                // Any other element type stops the loop with IllegalStateException; callbacks
                // already made for earlier elements are not undone.
                throw new IllegalStateException();
            }
            consumer.accept(pk, number, name);
        }
    }


}
