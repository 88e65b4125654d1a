/*
 * Lists the thirteen dimension types, each with a value equal to its constant name and a localized
 * label. Each type also answers two questions: whether its members carry a data type, and whether
 * they may have custom properties.
 */
package kd.epm.epbs.common.enums.model;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * The dimension types; the value is the number of the type's epbs_dimtype record.
 */
public enum DimTypeEnum {
    /**
     * Resource keys run from DimTypeEnum_0 to DimTypeEnum_12 in declaration order, so they start
     * at 0, unlike DayEnum and MonthEnum.
     */
    Entity("Entity", new MultiLangEnumBridge("组织", "DimTypeEnum_0", "epm-epbs-common")),
    InternalCompany("InternalCompany", new MultiLangEnumBridge("往来组织", "DimTypeEnum_1", "epm-epbs-common")),
    Account("Account", new MultiLangEnumBridge("科目", "DimTypeEnum_2", "epm-epbs-common")),
    Process("Process", new MultiLangEnumBridge("过程", "DimTypeEnum_3", "epm-epbs-common")),
    Period("Period", new MultiLangEnumBridge("期间", "DimTypeEnum_4", "epm-epbs-common")),
    Custom("Custom", new MultiLangEnumBridge("自定义", "DimTypeEnum_5", "epm-epbs-common")),
    Currency("Currency", new MultiLangEnumBridge("币种", "DimTypeEnum_6", "epm-epbs-common")),
    Year("Year", new MultiLangEnumBridge("财年", "DimTypeEnum_7", "epm-epbs-common")),
    EntityList("EntityList", new MultiLangEnumBridge("组织列表", "DimTypeEnum_8", "epm-epbs-common")),
    Version("Version", new MultiLangEnumBridge("版本", "DimTypeEnum_9", "epm-epbs-common")),
    Scenario("Scenario", new MultiLangEnumBridge("情景", "DimTypeEnum_10", "epm-epbs-common")),
    From("From", new MultiLangEnumBridge("来源", "DimTypeEnum_11", "epm-epbs-common")),
    Route("Route", new MultiLangEnumBridge("路径", "DimTypeEnum_12", "epm-epbs-common"));

    private final String value;
    /**
     * Holds the bridge itself; getName returns the bridge, not a loaded string.
     */
    private final MultiLangEnumBridge name;

    DimTypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    /** Whether members of this type carry a data type (currency, number, text, enum). */
    public boolean hasDataType() {
        // Only Account answers true; Custom, for example, gets false even though it may have
        // custom properties.
        return this == Account;
    }

    /** Whether members of this type may have custom properties. */
    public boolean isHasCustomProperty() {
        // Four of the thirteen types answer true; Period, Year, Currency and the rest give false.
        return this == Entity || this == InternalCompany || this == Account || this == Custom;
    }
}
