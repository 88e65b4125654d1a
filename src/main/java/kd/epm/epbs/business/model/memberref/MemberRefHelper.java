package kd.epm.epbs.business.model.memberref;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * Finds the stored records that refer to members of a dimension: share members (refmember), property
 * values made from the members (entry propvalues of epbs_propertydefined, by sourceid), and base-data
 * fields of the model's member and base member records that point at the dimension's member tree (a
 * default currency, the entity an internal company stands for). The tree's own parent and refmember
 * fields are structure, not references. With property values checked instead, the ids are ids of
 * property values, referred to by the members' values (epbs_membpropval.propval).
 */
public class MemberRefHelper {
    private static final int BATCH = 1000;
    private final long modelId;
    private final long dimensionId;
    private boolean queryAll;
    private boolean propValue;
    private boolean ignoreShare;

    private MemberRefHelper(long modelId, long dimensionId) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
    }

    public static MemberRefHelper getInstance(long modelId, long dimensionId) {
        return new MemberRefHelper(modelId, dimensionId);
    }

    /** Every reference of each member (a report), rather than the first one found. */
    public MemberRefHelper setQueryAll(boolean queryAll) {
        this.queryAll = queryAll;
        return this;
    }

    /** The ids are ids of property values (rows of epbs_propertyvalue) instead of members. */
    public MemberRefHelper setPropValue(boolean propValue) {
        this.propValue = propValue;
        return this;
    }

    /** Share members do not count (they go with the member they share). */
    public MemberRefHelper setIgnoreShare(boolean ignoreShare) {
        this.ignoreShare = ignoreShare;
        return this;
    }

    public MemberRefResult hasRef(List<Long> ids) {
        MemberRefResult result = new MemberRefResult();
        Set<Long> found = new HashSet<>();
        List<Long> all = ids == null ? Collections.emptyList() : ids;
        for (int i = 0; i < all.size(); i += BATCH) {
            List<Long> batch = all.subList(i, Math.min(all.size(), i + BATCH));
            if (propValue) {
                propValueRefs(batch, result, found);
            } else {
                memberRefs(batch, result, found);
            }
        }
        return result;
    }

    private void add(MemberRefResult result, Set<Long> found, long id, String msg) {
        if (found.add(id) || queryAll) {
            result.add(new RefBean(id, msg));
        }
    }

    /** The ids of the batch still to look at: all of them for a report, else those without a reference yet. */
    private List<Long> pending(List<Long> batch, Set<Long> found) {
        return queryAll ? batch : batch.stream().filter(id -> !found.contains(id)).collect(Collectors.toList());
    }

    private void propValueRefs(List<Long> batch, MemberRefResult result, Set<Long> found) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        List<String> values = batch.stream().map(String::valueOf).collect(Collectors.toList());
        for (DynamicObject row : QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_membpropval"), "memberid,propval",
                new QFilter("propval", "in", values).toArray())) {
            List<MemberBean> members = EpbsMemberCacheHelper.get(modelId, dimensionId)
                    .getMembersByBaseMemberIds(Collections.singletonList(row.getLong("memberid")), null);
            String member = members.isEmpty() ? String.valueOf(row.getLong("memberid"))
                    : members.get(0).getNumber() + " " + members.get(0).getNameString();
            add(result, found, Long.parseLong(row.getString("propval").trim()), member);
        }
    }

    private void memberRefs(List<Long> batch, MemberRefResult result, Set<Long> found) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        String entity = modelCache.getMemberTreeModelByDimensionId(dimensionId);
        if (entity == null) {
            return;
        }
        if (!ignoreShare) {
            for (DynamicObject row : QueryServiceHelper.query(entity, "refmember,number,view.name as viewname",
                    new QFilter("refmember", "in", pending(batch, found)).and("reftype", "=", MemberRefTypeEnum.SHARE.getValue())
                            .and("dimension", "=", dimensionId).toArray(), "id")) {
                add(result, found, row.getLong("refmember"), ResManager.loadKDString("被视图“%1$s”的共享成员“%2$s”引用", "MemberRefHelper_1",
                        "epm-epbs-business", row.getString("viewname"), row.getString("number")));
            }
        }
        for (DynamicObject row : QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_propertydefined"), "number,name,propvalues.sourceid as sourceid",
                new QFilter("propvalues.sourceid", "in", pending(batch, found)).and("refdimension", "=", dimensionId).toArray(), "id")) {
            add(result, found, row.getLong("sourceid"), ResManager.loadKDString("被自定义属性“%1$s %2$s”的属性值引用", "MemberRefHelper_2",
                    "epm-epbs-business", row.getString("number"), row.getString("name")));
        }
        for (String referring : referringEntities(modelCache)) {
            MainEntityType type = MetadataServiceHelper.getDataEntityType(referring);
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof BasedataProp) || !entity.equals(((BasedataProp) p).getBaseEntityId())
                        || referring.equals(entity) && ("parent".equals(p.getName()) || "refmember".equals(p.getName()))) {
                    continue;
                }
                String label = type.getProperty("number") == null ? "id" : "number";
                for (DynamicObject row : QueryServiceHelper.query(referring, p.getName() + " as ref," + label + " as label",
                        new QFilter(p.getName(), "in", pending(batch, found)).toArray(), "id")) {
                    add(result, found, row.getLong("ref"), ResManager.loadKDString("被%1$s“%2$s”的“%3$s”引用", "MemberRefHelper_3",
                            "epm-epbs-business", type.getDisplayName().getLocaleValue(), row.getString("label"),
                            ((BasedataProp) p).getDisplayName() == null ? p.getName() : ((BasedataProp) p).getDisplayName().getLocaleValue()));
                }
            }
        }
    }

    /** The member tree and base member entities of the model's dimension types. */
    private static Set<String> referringEntities(EpbsModelCache modelCache) {
        Set<String> entities = new LinkedHashSet<>();
        for (DimensionBean dimension : new ArrayList<>(modelCache.getDimensionMap().values())) {
            DimTypeBean type = dimension.getDimType();
            if (type != null && type.getMemberTreemodel() != null) {
                entities.add(type.getMemberTreemodel());
            }
            if (type != null && type.getBaseMemberModel() != null) {
                entities.add(type.getBaseMemberModel());
            }
        }
        return entities;
    }
}
