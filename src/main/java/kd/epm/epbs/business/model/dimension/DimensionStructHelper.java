package kd.epm.epbs.business.model.dimension;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.model.AggoprtEnum;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.enums.model.ViewScopeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.util.UserUtils;

/**
 * Writes the structure of a model's dimensions to the store: a dimension record, its views and view
 * groups, and the member rows of a view with the base member (the member's own data) each row points
 * to. Order numbers, levels, long numbers, leaf flags and creator fields are filled in here.
 */
public class DimensionStructHelper {
    private static final String DIMENSION = "epbs_dimension";
    private static final String VIEW = "epbs_struct_view";

    /** Fills the creator fields and the order of a new dimension (last of its model) and saves it; gives its id. */
    public static long saveDimension(DynamicObject dimension) {
        Date now = TimeServiceHelper.now();
        Long userId = UserUtils.getUserId();
        if (dimension.getLong("dseq") == 0) {
            dimension.set("dseq", nextSeq(DIMENSION, new QFilter("model", "=", dimension.getLong("model_id"))));
        }
        dimension.set("creator", userId);
        dimension.set("createtime", now);
        dimension.set("modifier", userId);
        dimension.set("modifytime", now);
        SaveServiceHelper.save(new DynamicObject[]{dimension});
        return dimension.getLong("id");
    }

    /**
     * Saves a new view group (groupId 0) or a view of the group; other fields of epbs_struct_view may be
     * given in values. A view takes the scope of its group. Gives the new id.
     */
    public static long createView(long modelId, long dimensionId, String number, Object name, long groupId, boolean isDefault,
                                  Map<String, Object> values) {
        DynamicObject view = BusinessDataServiceHelper.newDynamicObject(VIEW);
        setValues(view, values);
        view.set("model", modelId);
        view.set("dimension", dimensionId);
        view.set("number", number);
        view.set("name", name);
        view.set("isgroup", groupId == 0L);
        view.set("isdefault", isDefault);
        if (groupId != 0L) {
            view.set("parent", groupId);
            DynamicObject group = QueryServiceHelper.queryOne(VIEW, "type", new QFilter("id", "=", groupId).toArray());
            if (group != null) {
                view.set("type", group.getString("type"));
            }
        } else if (isEmpty(view.getString("type"))) {
            view.set("type", ViewScopeEnum.COMMOM.getValue());
        }
        view.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{view});
        return view.getLong("id");
    }

    /** Saves the base member of a member: its own data (other fields of the base member entity in values); gives its id. */
    public static long createBaseMember(DimTypeBean dimType, String number, Object name, Map<String, Object> values) {
        DynamicObject baseMember = BusinessDataServiceHelper.newDynamicObject(dimType.getBaseMemberModel());
        setValues(baseMember, values);
        baseMember.set("number", number);
        baseMember.set("name", name);
        SaveServiceHelper.save(new DynamicObject[]{baseMember});
        return baseMember.getLong("id");
    }

    /**
     * Saves a member row of a view under the parent row (null for a top member), pointing to its base
     * member. It is placed after its siblings, one level below its parent, with the parent's long number
     * before its own number; a parent that was a leaf is one no more. Other fields of the member entity
     * may be given in values (reftype, refmember, aggoprt, storagetype, ...). Gives the saved row.
     */
    public static DynamicObject createMember(DimTypeBean dimType, long modelId, long dimensionId, long viewId, long viewGroupId,
                                             DynamicObject parent, String number, Object name, long baseMemberId, Map<String, Object> values) {
        String entity = dimType.getMemberTreemodel();
        long parentId = parent == null ? 0L : parent.getLong("id");
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(entity);
        member.set("reftype", MemberRefTypeEnum.ADDNEW.getValue());
        member.set("aggoprt", AggoprtEnum.ADD.getValue());
        member.set("storagetype", MemberStorageTypeEnum.STORED.getValue());
        member.set("enable", true);
        setValues(member, values);
        member.set("model", modelId);
        member.set("dimension", dimensionId);
        member.set("view", viewId);
        member.set("viewgp", viewGroupId);
        member.set("number", number);
        member.set("name", name);
        if (isEmpty(member.getString("shownumber"))) {
            member.set("shownumber", number);
        }
        member.set("parent", parent);
        member.set("level", parent == null ? 1 : parent.getInt("level") + 1);
        member.set("longnumber", parent == null ? number : parent.getString("longnumber") + "!" + number);
        member.set("isleaf", true);
        member.set("dseq", nextSeq(entity, new QFilter("view", "=", viewId).and("parent", "=", parentId)));
        member.set("member", baseMemberId);
        Date now = TimeServiceHelper.now();
        Long userId = UserUtils.getUserId();
        member.set("creator", userId);
        member.set("createtime", now);
        member.set("modifier", userId);
        member.set("modifytime", now);
        SaveServiceHelper.save(new DynamicObject[]{member});
        if (parent != null && parent.getBoolean("isleaf")) {
            parent.set("isleaf", false);
            SaveServiceHelper.save(new DynamicObject[]{parent});
        }
        return member;
    }

    /** Sets the given values of fields the record has; others are left out. */
    public static void setValues(DynamicObject obj, Map<String, Object> values) {
        if (values == null) {
            return;
        }
        for (Map.Entry<String, Object> value : values.entrySet()) {
            if (obj.getDynamicObjectType().getProperty(value.getKey()) != null) {
                obj.set(value.getKey(), value.getValue());
            }
        }
    }

    /** The text of a (multi-language) value; empty for none. */
    public static String text(Object value) {
        if (value instanceof ILocaleString) {
            String text = ((ILocaleString) value).getLocaleValue();
            return text == null ? "" : text;
        }
        return value == null ? "" : value.toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** One more than the highest order number of the records. */
    private static int nextSeq(String entity, QFilter filter) {
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query(entity, "dseq", filter.toArray())) {
            max = Math.max(max, row.getInt("dseq"));
        }
        return max + 1;
    }
}
