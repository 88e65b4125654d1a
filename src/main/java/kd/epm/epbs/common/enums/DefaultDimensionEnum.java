package kd.epm.epbs.common.enums;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/**
 * The dimensions a new business model or domain starts with, one per type: the model's dimension of the
 * type that has the preset number, else its first dimension of the type.
 */
public enum DefaultDimensionEnum {
    Entity(DimTypeEnum.Entity, "Entity"),
    Account(DimTypeEnum.Account, "Account"),
    Year(DimTypeEnum.Year, "Year"),
    Period(DimTypeEnum.Period, "Period");

    private final DimTypeEnum dimType;
    private final String number;

    DefaultDimensionEnum(DimTypeEnum dimType, String number) {
        this.dimType = dimType;
        this.number = number;
    }

    /**
     * The ids of the model's default dimensions of these types, in the order of the types; a type the
     * model has no dimension of is left out.
     */
    public static List<Long> getDefaultDimIds(EpbsModelCache modelCache, List<DimTypeEnum> dimTypes) {
        List<Long> ids = new ArrayList<>();
        for (DimTypeEnum type : dimTypes) {
            Collection<DimensionBean> dimensions = modelCache.getDimensionsByDimType(type);
            if (dimensions.isEmpty()) {
                continue;
            }
            String preset = presetNumber(type);
            DimensionBean chosen = dimensions.iterator().next();
            for (DimensionBean dimension : dimensions) {
                if (dimension.getNumber() != null && dimension.getNumber().equals(preset)) {
                    chosen = dimension;
                    break;
                }
            }
            ids.add(chosen.getId());
        }
        return ids;
    }

    private static String presetNumber(DimTypeEnum type) {
        for (DefaultDimensionEnum e : values()) {
            if (e.dimType == type) {
                return e.number;
            }
        }
        return null;
    }
}
