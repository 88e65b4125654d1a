package kd.epm.epbs.formplugin.member;

import org.junit.jupiter.api.BeforeEach;

import kd.epm.epbs.HostTry;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;

/** The member selectors opened on the product dimension (model 10, dimension 50, view 60) of group-trees.json. */
abstract class MemberF7Try extends HostTry {
    /** The smallest parameter: members, properties and values kept in these entities. */
    public static class Param extends AbstractMemberF7Parameter {
        @Override
        public String getEntityNumber() {
            return "epbs_custommembertree";
        }

        @Override
        public String getCustomPropertyForm() {
            return "epbs_propertydefined";
        }

        @Override
        public String getCustomPropertyValueForm() {
            return "test_propvalue";
        }

        @Override
        public String getViewMemberFormId() {
            return "epbs_custommembertree";
        }
    }

    @BeforeEach
    void data() {
        run("data group-trees.json");
    }

    /** The custom parameters that open a selector with this JSON. */
    static String param(String json) {
        return "Member_F7_Param_ClassName=" + Param.class.getName() + " Member_F7_Param={\"modelId\":10,\"dimensionId\":50,\"viewId\":60" + json + "}";
    }
}
