package kd.epm.epbs.business.model.member;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.dimension.DimensionStructHelper;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * Save of a member tree row: a new member gets its view group and order, and the member's own data (the
 * fields the member forms read from the base member model) is written to its base member, which a new
 * member gets here (or brings along).
 */
public class MemberSaveOpPlugin extends AbstractOperationServicePlugIn {
    private static final String[] BASE_FIELDS = {"description", "shortname", "datatype", "sourcetype", "source", "object", "isinnerorg",
            "defcurrency", "refentityid", "drcrdirect", "enum", "startyear", "startmonth", "startday", "endyear", "endmonth", "endday"};

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        Map<String, Integer> lastSeqs = new HashMap<>();
        for (DynamicObject member : e.getDataEntities()) {
            DimTypeBean dimType = EpbsModelCacheHelper.get(member.getLong("model_id")).getDimTypeByDimensionId(member.getLong("dimension_id"));
            if (dimType == null) {
                // a row of no dimension has no base member model
                continue;
            }
            String entity = dimType.getMemberTreemodel();
            if (!QueryServiceHelper.exists(entity, new QFilter("id", "=", member.getLong("id")).toArray())) {
                // a new member takes its view's group, and its place after the last sibling under its parent in its view
                if (member.getLong("viewgp") == 0L) {
                    ViewBean view = EpbsModelCacheHelper.get(member.getLong("model_id")).getViewById(member.getLong("view"));
                    member.set("viewgp", view == null ? null : view.getGroupId());
                }
                if (member.getInt("dseq") == 0) {
                    String seqKey = entity + "|" + member.getLong("view") + "|" + member.getLong("parent");
                    Integer seq = lastSeqs.get(seqKey);
                    if (seq == null) {
                        DynamicObjectCollection last = QueryServiceHelper.query(entity, "dseq",
                                new QFilter("view", "=", member.getLong("view")).and("parent", "=", member.getLong("parent")).toArray(), "dseq desc", 1);
                        seq = last.isEmpty() ? 0 : last.get(0).getInt("dseq");
                    }
                    seq = seq + 1;
                    member.set("dseq", seq);
                    lastSeqs.put(seqKey, seq);
                }
            }
            Map<String, Object> values = new HashMap<>();
            for (String field : BASE_FIELDS) {
                if (member.getDynamicObjectType().getProperty(field) != null) {
                    values.put(field, member.get(field));
                }
            }
            DynamicObject baseMember = member.getDynamicObject("member");
            if (baseMember == null) {
                member.set("member", DimensionStructHelper.createBaseMember(dimType, member.getString("number"), member.get("name"), values));
            } else {
                DynamicObject stored = BusinessDataServiceHelper.loadSingle(baseMember.getPkValue(), dimType.getBaseMemberModel());
                // a base member new to the store (a copy the member import brings along) keeps its own data
                if (stored != null) {
                    baseMember = stored;
                    DimensionStructHelper.setValues(baseMember, values);
                }
                baseMember.set("number", member.getString("number"));
                baseMember.set("name", member.get("name"));
                SaveServiceHelper.save(new DynamicObject[]{baseMember});
            }
        }
    }
}
