/*
 * Specialises the generic selected-member cache for this module. Selections deserialize into a
 * string-keyed map of EpbsSelectedMember, and return data is built by F7ReturnDataUtil. Each
 * selected row gets a primary key that keeps property members apart from plain members. isOffset
 * decides whether a type-3 member counts as an offset, based on the current dimension's type in
 * the model cache.
 */
package kd.epm.epbs.formplugin.model.memberf7.face;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.epm.epbs.formplugin.member.f7.face.ISelectedF7Cache;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.util.F7ReturnDataUtil;

public interface IEpbsSelectedF7Cache extends ISelectedF7Cache {

    /**
     * The LinkedHashMap keeps the entries in the order they are read.
     */
    @Override
    default TypeReference getSelectMemberType() {
        return new TypeReference<LinkedHashMap<String, EpbsSelectedMember>>() {
        };
    }

    @Override
    default EpbsSelectedMember getSelectedMember() {
        return new EpbsSelectedMember();
    }

    default Object getReturnData(AbstractMemberF7Parameter f7Param, Map<String, SelectedMember> selectData, Map<String, Object> dataParams) {
        return F7ReturnDataUtil.returnData(f7Param, selectData, dataParams);
    }

    @Override
    default String getSelectPk(DynamicObject selected) {
        // For example, propid 12, memberid 345 and type "1" give "12@345". The same row with type
        // 5, 6 or 7, or with propid 0, gives "345".
        if (selected.getLong("propid") != 0) {
            //属性成员的主键带上属性id，类型5、6、7除外
            String type = selected.getString("type");
            if (!"6".equals(type) && !"7".equals(type) && !"5".equals(type)) {
                return selected.getString("propid") + "@" + selected.getString("memberid");
            } else {
                return selected.getString("memberid");
            }
        }
        return selected.getString("memberid");
    }

    /**
     * Returns true only for a type "3" member whose dimension is Period, Year, Custom or Version,
     * and false for every other combination.
     */
    default boolean isOffset(AbstractMemberF7Parameter f7Parameter, EpbsSelectedMember member) {
        boolean offset = false;
        if ("3".equals(member.getType())) {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(f7Parameter.getModelId());
            DimTypeEnum dimTypeEnum = modelCache.getDimensionById(f7Parameter.getDimensionId()).getDimType().getDimTypeEnum();
            if (dimTypeEnum == DimTypeEnum.Period || dimTypeEnum == DimTypeEnum.Year || dimTypeEnum == DimTypeEnum.Custom || dimTypeEnum == DimTypeEnum.Version) {
                offset = true;
            }
        }
        return offset;
    }
}
