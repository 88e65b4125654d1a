/*
 * Converts the members picked in a member F7 selector into the object handed back to the calling
 * form. The shape of that object depends on the return class name in the F7 parameter. With no
 * name, the result is a MultiF7Result holding the members and the caller's data parameters. For a
 * ListSelectedRow type, it is a ListSelectedRowCollection with one row per member. For a String
 * type, it is a JSON array of the members.
 */
package kd.epm.epbs.formplugin.model.memberf7.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

import org.jetbrains.annotations.NotNull;

public class F7ReturnDataUtil {

    /**
     * Uses EpbsSelectedMember as the member class when the caller does not name one.
     */
    public static Object returnData(@NotNull AbstractMemberF7Parameter f7Param, Map<String, SelectedMember> selectDatas, @NotNull Map<String, Object> dataParams) {
        return getReturnData(f7Param, selectDatas, dataParams, EpbsSelectedMember.class);
    }

    public static Object getReturnData(@NotNull AbstractMemberF7Parameter f7Param, Map<String, SelectedMember> selectDatas, @NotNull Map<String, Object> dataParams, Class<? extends EpbsSelectedMember> selectMemberClass) {
        // A null map yields null, which differs from an empty map. An empty map still produces an
        // empty result object, or a row collection with the clear flag set.
        if (selectDatas == null) {
            return null;
        }
        Object returnData = null;//回调参数
        // An empty class name selects the default MultiF7Result shape. It carries the parameter's
        // view id and view number plus dataParams.
        if (StringUtils.isEmpty(f7Param.getReturnClassName())) {
            MultiF7Result multiF7Result = new MultiF7Result(f7Param.getViewId(), f7Param.getViewNumber(), dataParams);
            List<EpbsSelectedMember> selectedMembers = new ArrayList<>(selectDatas.size());
            for (Map.Entry<String, SelectedMember> entry : selectDatas.entrySet()) {
                // Each value must be an EpbsSelectedMember. Members with no view of their own are
                // updated in place: a view id of 0 or a null view number is replaced by the
                // parameter's view.
                EpbsSelectedMember selectedMember = (EpbsSelectedMember) entry.getValue();
                if (selectedMember.getViewId() == 0) {
                    selectedMember.setViewId(f7Param.getViewId());
                }
                if (selectedMember.getViewNumber() == null) {
                    selectedMember.setViewNumber(f7Param.getViewNumber());
                }
                selectedMembers.add(selectedMember);
            }
            multiF7Result.setSelectedMemberList(selectedMembers);
            returnData = multiF7Result;
        } else {
            try {
                Class<?> returnClass = Class.forName(f7Param.getReturnClassName());
                // True when the named class is ListSelectedRow or one of its supertypes. A name of
                // java.lang.Object therefore also lands here, ahead of the String branch.
                if (returnClass.isAssignableFrom(ListSelectedRow.class)) {
                    ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
                    for (Map.Entry<String, SelectedMember> entry : selectDatas.entrySet()) {
                        SelectedMember member = entry.getValue();
                        ListSelectedRow selectedRow = new ListSelectedRow();
                        selectedRow.setPrimaryKeyValue(member.getId());
                        selectedRow.setNumber(member.getNumber());
                        selectedRow.setName(member.getName());
                        // Each row's data map holds the view, the whole member and its scope.
                        // dataParams is added last, so a caller key such as "viewId" overrides the
                        // value set here.
                        Map<String, Object> data = new HashMap<>(16);
                        data.put("viewId", f7Param.getViewId());
                        data.put("viewNumber", f7Param.getViewNumber());
                        data.put("selectMember", entry.getValue());
                        data.put("scope", entry.getValue().getScope());
                        data.putAll(dataParams);
                        selectedRow.setDataMap(data);
                        selectedRows.add(selectedRow);
                    }
                    // An empty collection is flagged for clearing, so the caller can tell a
                    // cleared selection from a cancelled one.
                    if (selectedRows.isEmpty()) {
                        selectedRows.setClearFlag(true);
                    }
                    returnData = selectedRows;
                } else if (returnClass.isAssignableFrom(String.class)) {
                    returnData = JSON.toJSONString(selectDatas.values().stream().collect(Collectors.toList()));
                }
            } catch (ClassNotFoundException classNotFoundException) {
            }
        }
        // Stays null when the class matches neither branch.
        return returnData;
    }
}
