package kd.epm.epbs.formplugin.model.memberf7.face;

import kd.epm.epbs.business.model.f7.PeriodMemberF7Parameter;

/**
 * A period selector: its periods are picked in a year, so its parameter is a period parameter.
 */
public interface IYear {
    PeriodMemberF7Parameter getF7Parameter();
}
