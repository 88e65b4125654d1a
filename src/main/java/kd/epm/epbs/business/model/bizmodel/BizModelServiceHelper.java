package kd.epm.epbs.business.model.bizmodel;

import java.util.Collections;
import java.util.List;

import kd.epm.epbs.common.enums.model.DimTypeEnum;

/**
 * Rules of business models and their cubes.
 */
public class BizModelServiceHelper {
    /**
     * The dimension types a dimension may still be added of once the cube already holds data: only free
     * custom dimensions, since every other type shapes the data already kept.
     */
    public static final List<String> existCubeTypeList = Collections.singletonList(DimTypeEnum.Custom.getValue());
}
