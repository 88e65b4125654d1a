package kd.epm.epbs.business.model.transfer.export;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;

/**
 * Exports a model's dimensions, with their views and view groups and their members, as a JSON document
 * (and to a file). Records refer to each other by number: a dimension names its type's number, a view
 * its group's number, a member the number of its view; a member's place in its view's tree is its long
 * number, and a shared member names the view and long number of the member it shares. A member carries
 * its own data (the base member) with it. Only plain values travel (text, numbers, switches); links to
 * other records (base data, business models, the creator) do not.
 */
public class ModelExportHandler<C extends ModelExportContext> {
    public static final String FORMAT = "epbs.model";
    public static final int VERSION = 1;
    public static final String KEY_FORMAT = "format";
    public static final String KEY_VERSION = "version";
    public static final String KEY_MODEL = "model";
    public static final String KEY_DIMENSIONS = "dimensions";
    public static final String KEY_FIELDS = "fields";
    public static final String KEY_DIMTYPE = "dimtype";
    public static final String KEY_VIEWS = "views";
    public static final String KEY_MEMBERS = "members";
    public static final String KEY_PARENT = "parent";
    public static final String KEY_VIEW = "view";
    public static final String KEY_REFMEMBER = "refmember";
    public static final String KEY_BASEMEMBER = "basemember";

    /** Fields that are not exported: ids, order and tree place (recomputed on import), creator and times. */
    private static final Set<String> COMMON_SKIP = new HashSet<>(Arrays.asList("id", "model", "dseq", "creator", "createtime", "modifier", "modifytime"));
    private static final Set<String> DIMENSION_SKIP = union(COMMON_SKIP, "refid", "reftype");
    private static final Set<String> VIEW_SKIP = union(COMMON_SKIP, "dimension", "parent");
    private static final Set<String> MEMBER_SKIP = union(COMMON_SKIP, "dimension", "view", "viewgp", "parent", "member", "refmember", "level",
            "isleaf", "source", "object");
    private static final Set<String> BASE_MEMBER_SKIP = union(COMMON_SKIP, "number", "name", "source", "object");

    protected final C context;

    public ModelExportHandler(C context) {
        this.context = context;
    }

    public C getContext() {
        return context;
    }

    /** The document of the model. */
    public JSONObject export() {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(context.getModelId(), "epbs_model");
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("体系不存在，请刷新后重试。", "ModelExportHandler_0", "epm-epbs-business"));
        }
        JSONObject document = new JSONObject(true);
        document.put(KEY_FORMAT, FORMAT);
        document.put(KEY_VERSION, VERSION);
        document.put(KEY_MODEL, plainValues(model, COMMON_SKIP));
        JSONArray dimensions = new JSONArray();
        for (DynamicObject dimension : getDimensions()) {
            dimensions.add(exportDimension(dimension));
        }
        document.put(KEY_DIMENSIONS, dimensions);
        return document;
    }

    /** Writes the document to a file named after the model; gives the file's address. */
    public String exportToFile() {
        JSONObject document = export();
        String name = "model_" + document.getJSONObject(KEY_MODEL).getString("number");
        try {
            Path file = Files.createTempFile(name.replaceAll("[^A-Za-z0-9_.-]", "_") + "_", ".json");
            try (OutputStream out = Files.newOutputStream(file)) {
                out.write(JSON.toJSONString(document).getBytes(StandardCharsets.UTF_8));
            }
            return file.toUri().toString();
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** The dimensions exported, in their order: those of the context's business domains, or all of the model. */
    protected List<DynamicObject> getDimensions() {
        QFilter filter = new QFilter("model", "=", context.getModelId());
        if (!context.getBizDomainIds().isEmpty()) {
            Set<Long> ids = new HashSet<>();
            for (DynamicObject ref : QueryServiceHelper.query("epbs_dimmodelref", "dimension",
                    new QFilter("businessdomain", "in", context.getBizDomainIds()).toArray())) {
                ids.add(ref.getLong("dimension"));
            }
            filter.and(new QFilter("id", "in", ids));
        }
        List<DynamicObject> dimensions = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("epbs_dimension", "", filter.toArray())));
        dimensions.sort(Comparator.comparingInt((DynamicObject d) -> d.getInt("dseq")).thenComparingLong(d -> d.getLong("id")));
        return dimensions;
    }

    protected JSONObject exportDimension(DynamicObject dimension) {
        JSONObject json = new JSONObject(true);
        DynamicObject dimType = dimension.getDynamicObject("dtypeid");
        json.put(KEY_FIELDS, plainValues(dimension, DIMENSION_SKIP));
        json.put(KEY_DIMTYPE, dimType == null ? null : dimType.getString("number"));
        // view groups before their views, each in the order they were made
        List<DynamicObject> views = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("epbs_struct_view", "",
                new QFilter("dimension", "=", dimension.getLong("id")).toArray())));
        views.sort(Comparator.comparing((DynamicObject v) -> !v.getBoolean("isgroup"))
                .thenComparing(v -> v.getDate("createtime"), Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparingLong(v -> v.getLong("id")));
        Map<Long, String> viewNumbers = new HashMap<>();
        JSONArray viewArray = new JSONArray();
        for (DynamicObject view : views) {
            viewNumbers.put(view.getLong("id"), view.getString("number"));
            JSONObject viewJson = new JSONObject(true);
            viewJson.put(KEY_FIELDS, plainValues(view, VIEW_SKIP));
            DynamicObject group = view.getDynamicObject("parent");
            viewJson.put(KEY_PARENT, group == null ? null : group.getString("number"));
            viewArray.add(viewJson);
        }
        json.put(KEY_VIEWS, viewArray);
        DimTypeBean dimTypeBean = dimType == null ? null : DimTypeCacheHelper.get().getDimTypeById(dimType.getLong("id"));
        JSONArray memberArray = new JSONArray();
        if (dimTypeBean != null && dimTypeBean.getMemberTreemodel() != null) {
            for (DynamicObject member : getMembers(dimTypeBean, dimension.getLong("id"))) {
                memberArray.add(exportMember(member, viewNumbers));
            }
        }
        json.put(KEY_MEMBERS, memberArray);
        return json;
    }

    /** The members of the dimension in every view, parents before children. */
    protected List<DynamicObject> getMembers(DimTypeBean dimType, long dimensionId) {
        List<DynamicObject> members = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(dimType.getMemberTreemodel(), "",
                new QFilter("dimension", "=", dimensionId).toArray())));
        members.sort(Comparator.comparingLong((DynamicObject m) -> m.getLong("view_id")).thenComparingInt(m -> m.getInt("level"))
                .thenComparingInt(m -> m.getInt("dseq")).thenComparingLong(m -> m.getLong("id")));
        return members;
    }

    protected JSONObject exportMember(DynamicObject member, Map<Long, String> viewNumbers) {
        JSONObject json = new JSONObject(true);
        json.put(KEY_VIEW, viewNumbers.get(member.getLong("view_id")));
        json.put(KEY_FIELDS, plainValues(member, MEMBER_SKIP));
        DynamicObject ref = member.getDynamicObject("refmember");
        if (MemberRefTypeEnum.SHARE.getValue().equals(member.getString("reftype")) && ref != null) {
            JSONObject refJson = new JSONObject(true);
            refJson.put(KEY_VIEW, viewNumbers.get(ref.getLong("view_id")));
            refJson.put("longnumber", ref.getString("longnumber"));
            json.put(KEY_REFMEMBER, refJson);
        }
        DynamicObject baseMember = member.getDynamicObject("member");
        json.put(KEY_BASEMEMBER, baseMember == null ? new JSONObject() : plainValues(baseMember, BASE_MEMBER_SKIP));
        return json;
    }

    /** The record's plain values (texts, numbers, switches) by field, but for the skipped fields. */
    public static JSONObject plainValues(DynamicObject obj, Set<String> skip) {
        JSONObject values = new JSONObject(true);
        for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (skip.contains(name)) {
                continue;
            }
            Object value = obj.get(name);
            if (value instanceof ILocaleString) {
                values.put(name, ((ILocaleString) value).getLocaleValue());
            } else if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                values.put(name, value);
            }
        }
        return values;
    }

    private static Set<String> union(Set<String> base, String... more) {
        Set<String> set = new HashSet<>(base);
        set.addAll(Arrays.asList(more));
        return set;
    }
}
