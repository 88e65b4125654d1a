/*
 * Default methods that hold the picker's selected members in the page cache. Members are kept as
 * SelectedMember objects, serialized to JSON, GZIP-compressed and Base64-encoded under one key,
 * and reading reverses those steps into an insertion-ordered map. A legacy format of eight
 * positional strings per member is converted by selectMembersToNew in the same order that
 * IMemberF7Parameter writes it. Members are keyed by their select primary key, so putting a member
 * with an existing key replaces the earlier one.
 */
package kd.epm.epbs.formplugin.member.f7.face;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;

import org.jetbrains.annotations.NotNull;

/**
 * 已选数据缓存
 *
 */
public interface ISelectedF7Cache {

    /**
     * 转换为新的成员
     * @param selectMembers 列表形式的已选数据
     */
    default Map<String, SelectedMember> selectMembersToNew(Map<String, List<String>> selectMembers) {
        Map<String, SelectedMember> _selectMembers = new HashMap<>(16);
        // A null input gives an empty map, never null.
        if (selectMembers != null) {
            for (Map.Entry<String, List<String>> entry : selectMembers.entrySet()) {
                List<String> values = entry.getValue();
                SelectedMember selectedMember = new SelectedMember();
                // Fields are filled by position, so a shorter list leaves the later fields at
                // their defaults and items past index 7 are ignored; for example, a three-item
                // list sets only id, number and name.
                for (int i = 0; i < values.size(); i++) {
                    String value = values.get(i);
                    if (i == 0) {
                        // Id, scope and level are parsed as numbers, so a non-numeric string at
                        // index 0, 3 or 6 makes the parse throw NumberFormatException.
                        selectedMember.setId(Long.parseLong(value));
                    } else if (i == 1) {
                        selectedMember.setNumber(value);
                    } else if (i == 2) {
                        selectedMember.setName(value);
                    } else if (i == 3) {
                        selectedMember.setScope(Integer.parseInt(value));
                    } else if (i == 4) {
                        selectedMember.setType(value);
                    } else if (i == 5) {
                        selectedMember.setLongNumber(value);
                    } else if (i == 6) {
                        selectedMember.setLevel(Integer.parseInt(value));
                    }else if(i==7){
                        selectedMember.setExclude("1".equals(value));
                    }
                }

                // Results go into a HashMap, so the input map's order is not kept.
                _selectMembers.put(entry.getKey(), selectedMember);
            }
        }
        return _selectMembers;
    }



    /**
     * 已选数据缓存
     *
     * @param pageCache     缓存
     * @param selectMembers 选中的数据
     */
    default void cacheSelectMember(@NotNull IPageCache pageCache, Map<String, List<String>> selectMembers) {
        cacheSelectMemberNew(pageCache, selectMembersToNew(selectMembers));
    }

    /**
     * 已选数据缓存
     *
     * @param pageCache     缓存
     * @param selectMembers 选中的数据
     */
    default void cacheSelectMemberNew(@NotNull IPageCache pageCache, Map<String, SelectedMember> selectMembers) {
        if (selectMembers == null || selectMembers.isEmpty()) {
            pageCache.remove("LIST_MEMBER_CACHE_SELECT");
        } else {
            // A null or empty selection removes the key rather than storing an empty payload;
            // otherwise the JSON is compressed before Base64 encoding so the string kept in the
            // page cache is smaller.
            pageCache.put("LIST_MEMBER_CACHE_SELECT", SerializationUtils.serializeToBase64(GZIPUtils.compress(JSON.toJSONString(selectMembers))));
        }
    }




    /**
     * 已缓存的业务数据
     *
     * @param pageCache 数据缓存
     * @return 所选结果
     */
    default LinkedHashMap<String, SelectedMember> getSelectedIdsFromCache(@NotNull IPageCache pageCache) {
        String _cacheStr = pageCache.get("LIST_MEMBER_CACHE_SELECT");
        LinkedHashMap<String, SelectedMember> selectMembers;
        if (StringUtils.isNotEmpty(_cacheStr)) {
            // Decoding mirrors cacheSelectMemberNew in reverse: Base64 to bytes, GZIP to text,
            // then JSON through the type reference.
            _cacheStr = GZIPUtils.uncompressToString((byte[]) SerializationUtils.deSerializeFromBase64(_cacheStr));
            selectMembers = (LinkedHashMap<String, SelectedMember>) JSONUtils.parse(_cacheStr, getSelectMemberType());
        } else {
            // With nothing cached, callers get an empty map instead of null.
            selectMembers = new LinkedHashMap<>(16);
        }
        return selectMembers;
    }


    /**
     * 已选数据类型
     * */
    default TypeReference getSelectMemberType() {
        // An anonymous subclass keeps the generic type at runtime, so the JSON parses into
        // SelectedMember values rather than raw maps.
        return new TypeReference<LinkedHashMap<String, SelectedMember>>() {
        };
    }


    /**
     * 新增成员
     *
     * @return 成员
     */
    default SelectedMember getSelectedMember() {
        return new SelectedMember();
    }


    /**
     * 向已选集合中添加节点
     * 添加之前转换
     * @param selectMembers      已选数据
     * @param selected 当前选中的成员
     */
    default void putSelectedMember(@NotNull Map<String, List<String>> selectMembers, SelectedMember selected) {
        // The converted map is local to this call; the caller's map changes only through the put
        // below.
        Map<String, SelectedMember> _selectMembers = selectMembersToNew(selectMembers);
        putSelectedMemberNew(_selectMembers, selected);
        // The member goes back into the caller's list format, in the order of returnSelectedDataNew.
        if (selected != null) {
            selectMembers.put(selected.getSelectPk(), Arrays.asList(String.valueOf(selected.getId()), selected.getNumber(), selected.getName(),
                    String.valueOf(selected.getScope()), selected.getType(), selected.getLongNumber(),
                    String.valueOf(selected.getLevel()), selected.isExclude() ? "1" : "0"));
        }
    }

    /**
     * 向已选集合中添加节点
     *
     * @param selectMembers      已选数据
     * @param member 当前选中的成员
     */
    default void putSelectedMemberNew(@NotNull Map<String, SelectedMember> selectMembers, SelectedMember member) {
        if (member == null)
            return;
        // The select primary key is the map key, so a member with the same key overwrites the
        // earlier entry.
        selectMembers.put(member.getSelectPk(), member);
    }





    /**
     * 获取主键
     *
     * @param selected 所选数据
     * @return 主键
     */
    default String getSelectPk(DynamicObject selected) {
        // The key is the row's "memberid" field read as a string.
        return selected.getString("memberid");
    }
}
