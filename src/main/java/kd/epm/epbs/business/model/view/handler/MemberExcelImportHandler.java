/*
 * Turns the rows of member sheets into ImportMemberRow objects and writes them to one view of a
 * dimension. readRow checks each row's number and name and converts its filled cells into field
 * values or custom property values; importRows then takes such rows, sorts them into updates and
 * additions, checks parents, and puts new members in parent-first order before save writes
 * everything inside TXUtils.requiresNew. All checks record errors under the row's key in one
 * ValidResult, and later steps skip keys that have errors. Lookups of ids, column captions and
 * properties are cached on the handler across rows, and saveMemberNumbers is filled only after the
 * save has run to its end.
 */
package kd.epm.epbs.business.model.view.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.context.MemberContext;
import kd.epm.epbs.business.model.view.context.MemberContext.MemberProp;
import kd.epm.epbs.business.model.view.context.SaveMemberContext;
import kd.epm.epbs.business.model.view.valid.MemberAddNewValidUtil;
import kd.epm.epbs.business.model.view.valid.MemberSaveValidUtil;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.enums.model.AggoprtEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.DrCRDirectEnum;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.enums.model.PeriodYearEnum;
import kd.epm.epbs.common.enums.model.PropTypeEnum;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.UserUtils;

/**
 * Imports the rows of member sheets into one view of a dimension.
 * <p>
 * A row needs a number (by the number rule) and a name; its number may appear once in the file. A row
 * whose number the view has updates that member when the context's operation is ADD_AND_UPDATE (else
 * it is refused): the cells that are filled replace the member's values, a shared member is refused
 * and the parent cannot be changed. Any other row adds a member under its parent (a member of the view
 * that may get members, or another row of the file; none makes a top member), unless the number is
 * already a member of another view of the view's group (that needs a shared member). A new member gets
 * its own data (a new base member), its long number, level, order among its siblings (after the last),
 * and is a leaf; its parent stops being one. Cells of custom properties set the member's values of them.
 * <p>
 * Rows with something wrong are reported by sheet row (a row under a refused row is refused too); the
 * other rows of the workbook are saved together.
 */
public class MemberExcelImportHandler extends ExcelImportHandler<SaveMemberContext, MemberExcelImportHandler.ImportMemberRow> {
    /**
     * Resource project passed to ResManager.loadKDString with every message key of this handler.
     */
    private static final String PROJECT = "epm-epbs-business";
    /**
     * Group 2 is the last bracketed part, and half- and full-width brackets may be mixed: for
     * "Sum（ + )", group 1 is "Sum" and group 2 is " + ", which comboValue trims to "+".
     */
    private static final Pattern VALUE_IN_BRACKETS = Pattern.compile("^(.*)[(（]([^()（）]*)[)）]$");
    /**
     * Fields set only on the member's row in this view; setBaseValues skips them, so an update
     * never changes aggregation, storage type or enabling of the member's rows in other views.
     */
    private static final Set<String> TREE_ONLY_FIELDS = Set.of(MemberContext.AGGOPRT, MemberContext.STORAGETYPE, MemberContext.ENABLE);

    /**
     * Filled in row order once the save has run; the set drops a number already present.
     */
    private final Set<String> saveMemberNumbers = new LinkedHashSet<>();
    /**
     * Set by execute, so getSaveMemberNumbers can tell a handler that ran the import from one that
     * only holds a context.
     */
    private boolean executed;
    /**
     * Built on first use by caption(); column key to caption.
     */
    private Map<String, String> captions;
    /**
     * Built on first use by getProps(); column key (prefix plus property number) to property.
     */
    private Map<String, MemberProp> props;
    /**
     * Ids found for cell texts, keyed by a kind prefix plus the text ("enum:", "prop<id>:",
     * "currency:"), so the same text in many rows is looked up once per handler. Only found ids
     * are kept, so a missing value is queried again on each row that names it.
     */
    private final Map<String, Long> foundIds = new HashMap<>();

    public MemberExcelImportHandler(SaveMemberContext context) {
        super(context);
    }

    /**
     * The numbers of the members the import added or updated. A handler that did not run the import
     * itself (the import ran as a background job, and the page reads the same files again only once
     * every row was imported) gives the numbers of the rows its context read.
     */
    public Collection<String> getSaveMemberNumbers() {
        if (executed) {
            return saveMemberNumbers;
        }
        // Falls back to the raw rows of the context: a cell that is null or whose text is empty is
        // skipped, and repeated numbers appear once.
        Set<String> numbers = new LinkedHashSet<>();
        for (Map<String, Object> row : getContext().getExcelDataList()) {
            Object number = row.get(MemberContext.NUMBER);
            if (number != null && !number.toString().isEmpty()) {
                numbers.add(number.toString());
            }
        }
        return numbers;
    }

    @Override
    public void execute(List<WorkBookData> workBookDataList) {
        // Set before the import runs, so the numbers come from saveMemberNumbers even if
        // super.execute fails part way.
        executed = true;
        super.execute(workBookDataList);
    }

    // ------------------------------------------------------------------------------------ reading

    @Override
    protected ImportMemberRow readRow(int rowIndex, Map<String, String> data, ValidResult<String> valid) {
        // The row is returned even when it has errors; importRows skips any row whose key already
        // has one, so every problem with its cells is reported together.
        ImportMemberRow row = new ImportMemberRow(rowIndex, data);
        String key = rowKey(rowIndex);
        try {
            // checkNumber throws KDBizException when the number breaks the number rule; its
            // message becomes the row's error.
            MemberSaveValidUtil.checkNumber(row.getNumber());
        } catch (KDBizException e) {
            valid.addError(key, e.getMessage());
        }
        if (StringUtils.isEmpty(row.getName())) {
            valid.addError(key, ResManager.loadKDString("名称不能为空。", "MemberExcelImportHandler_0", PROJECT));
        }
        for (Map.Entry<String, String> cell : data.entrySet()) {
            String field = cell.getKey();
            String text = cell.getValue();
            // Number, name and parent number are read straight from the raw cells by
            // ImportMemberRow, and an empty cell is skipped so that an update keeps the member's
            // current value for it.
            if (StringUtils.isEmpty(text) || MemberContext.NUMBER.equals(field) || MemberContext.NAME.equals(field)
                    || MemberContext.PARENT_NUMBER.equals(field)) {
                continue;
            }
            try {
                // A property column that is not among the context's properties is ignored without
                // an error.
                if (field.startsWith(MemberContext.PROPERTY_PREFIX)) {
                    MemberProp prop = getProps().get(field);
                    if (prop != null) {
                        row.propValues.put(prop, toPropValue(prop, text));
                    }
                } else {
                    row.values.put(field, toFieldValue(field, text));
                }
            } catch (KDBizException e) {
                // Each bad cell adds its own error and the loop goes on, so one row can report
                // several cells.
                valid.addError(key, e.getMessage());
            }
        }
        return row;
    }

    /** The value a cell gives a field of the member. */
    private Object toFieldValue(String field, String text) {
        // Each choice field builds a map from stored value to shown name and lets comboValue pick
        // the value. ENABLE and ISINNERORG become Booleans ("1" or the first name gives true, "0"
        // or the second gives false), ENUM and DEFCURRENCY become ids of type long, months and
        // days become normalized numbers as text, and any other field keeps the cell text.
        switch (field) {
            case MemberContext.AGGOPRT: {
                Map<String, String> items = new LinkedHashMap<>();
                for (AggoprtEnum e : AggoprtEnum.values()) {
                    items.put(e.getValue(), e.getName().loadKDString());
                }
                return comboValue(field, text, items);
            }
            case MemberContext.STORAGETYPE: {
                Map<String, String> items = new LinkedHashMap<>();
                for (MemberStorageTypeEnum e : MemberStorageTypeEnum.values()) {
                    // a label is not a storage type members are given
                    if (e != MemberStorageTypeEnum.LABEL) {
                        items.put(e.getValue(), e.getName().loadKDString());
                    }
                }
                return comboValue(field, text, items);
            }
            case MemberContext.ENABLE: {
                Map<String, String> items = new LinkedHashMap<>();
                items.put("1", ResManager.loadKDString("启用", "MemberExcelImportHandler_1", PROJECT));
                items.put("0", ResManager.loadKDString("禁用", "MemberExcelImportHandler_2", PROJECT));
                return "1".equals(comboValue(field, text, items));
            }
            case MemberContext.ISINNERORG: {
                Map<String, String> items = new LinkedHashMap<>();
                items.put("1", ResManager.loadKDString("是", "MemberExcelImportHandler_3", PROJECT));
                items.put("0", ResManager.loadKDString("否", "MemberExcelImportHandler_4", PROJECT));
                return "1".equals(comboValue(field, text, items));
            }
            case MemberContext.DATATYPE: {
                Map<String, String> items = new LinkedHashMap<>();
                for (MemberDataTypeEnum e : MemberDataTypeEnum.values()) {
                    items.put(e.getCode(), e.getName());
                }
                return comboValue(field, text, items);
            }
            case MemberContext.DRCRDIRECT: {
                Map<String, String> items = new LinkedHashMap<>();
                for (DrCRDirectEnum e : DrCRDirectEnum.values()) {
                    items.put(e.getIndex(), e.getName());
                }
                return comboValue(field, text, items);
            }
            case "startyear":
            case "endyear": {
                Map<String, String> items = new LinkedHashMap<>();
                for (PeriodYearEnum e : PeriodYearEnum.values()) {
                    items.put(e.getValue(), e.getName().loadKDString());
                }
                return comboValue(field, text, items);
            }
            case "startmonth":
            case "endmonth":
                // Normalizes the text: "07" becomes "7"; "13" is refused for a month.
                return dayOrMonth(field, text, 12);
            case "startday":
            case "endday":
                return dayOrMonth(field, text, 31);
            case MemberContext.ENUM:
                // The enum item is found by number among the items of the context's model.
                return findId("enum:" + text, getContext().getModelCache().getMetaDataEntity("epbs_enum_item"),
                        new QFilter("model", "=", getContext().getModelId()).and("number", "=", text), field, text);
            case MemberContext.DEFCURRENCY:
                return currencyId(field, text);
            default:
                return text;
        }
    }

    /** The value of a custom property a cell gives: the text, a number, or the id of a listed value. */
    private String toPropValue(MemberProp prop, String text) {
        // A NUMBER property is written in plain notation, so "1.5E3" is kept as "1500". ENUM looks
        // the number up among the values of the property's enum and DIMENSION among the values of
        // the property itself; both keep the found id as text, cached per property id so equal
        // texts of two properties do not mix.
        PropTypeEnum type = PropTypeEnum.getPropTypeEnum(prop.getType());
        String field = MemberContext.PROPERTY_PREFIX + prop.getNumber();
        if (type == PropTypeEnum.NUMBER) {
            try {
                return new BigDecimal(text).toPlainString();
            } catch (NumberFormatException e) {
                throw wrongValue(field, text);
            }
        }
        if (type == PropTypeEnum.ENUM) {
            return String.valueOf(findId("prop" + prop.getId() + ":" + text, getContext().getModelCache().getMetaDataEntity(type.getBaseEntityId()),
                    new QFilter(type.getPropValueMainKey(), "=", prop.getEnumId()).and("number", "=", text), field, text));
        }
        if (type == PropTypeEnum.DIMENSION) {
            return String.valueOf(findId("prop" + prop.getId() + ":" + text, getContext().getModelCache().getMetaDataEntity(type.getBaseEntityId()),
                    new QFilter(type.getPropValueMainKey(), "=", prop.getId()).and("number", "=", text), field, text));
        }
        return text;
    }

    /**
     * The value of a choice: the text itself when it is a value, the value in brackets at its end
     * ("加(+)", as an export writes it), or the value of the name the text is.
     */
    private String comboValue(String field, String text, Map<String, String> items) {
        // Tried in order: a stored value, a stored value in brackets at the end, then a shown
        // name. With items "1" and "0" for ENABLE, the texts "1", "Enabled(1)" and the name of "1"
        // all give "1"; anything else throws.
        if (items.containsKey(text)) {
            return text;
        }
        Matcher m = VALUE_IN_BRACKETS.matcher(text);
        if (m.matches() && items.containsKey(m.group(2).trim())) {
            return m.group(2).trim();
        }
        for (Map.Entry<String, String> item : items.entrySet()) {
            if (item.getValue().equals(text)) {
                return item.getKey();
            }
        }
        throw wrongValue(field, text);
    }

    /**
     * Integer.parseInt does not trim, so "3 " is refused, while "+5" parses to 5; a value outside
     * 1..max falls through to the same error as text that is no number.
     */
    private String dayOrMonth(String field, String text, int max) {
        try {
            int v = Integer.parseInt(text);
            if (v >= 1 && v <= max) {
                return String.valueOf(v);
            }
        } catch (NumberFormatException ignored) {
            // told below
        }
        throw wrongValue(field, text);
    }

    /**
     * The currency is a member of the model's currency dimension found by number; without that
     * dimension, or without the member, the cell is refused.
     */
    private long currencyId(String field, String text) {
        DimensionBean currency = getContext().getModelCache().getCurrencyDimension();
        if (currency == null) {
            throw wrongValue(field, text);
        }
        Long id = foundIds.get("currency:" + text);
        if (id == null) {
            MemberBean member = EpbsMemberCacheHelper.get(getContext().getModelId(), currency.getId()).getMemberOnlyForNotHasViewDim(text);
            if (member == null) {
                throw wrongValue(field, text);
            }
            id = member.getId();
            foundIds.put("currency:" + text, id);
        }
        return id;
    }

    /**
     * Queries only the id of one row matching the filter; when none matches, the error names the
     * column by its caption and the text of the cell.
     */
    private long findId(String cacheKey, String entity, QFilter filter, String field, String text) {
        Long id = foundIds.get(cacheKey);
        if (id == null) {
            DynamicObject row = QueryServiceHelper.queryOne(entity, "id", filter.toArray());
            if (row == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s“%2$s”不存在。", "MemberExcelImportHandler_5", PROJECT),
                        caption(field), text));
            }
            id = row.getLong("id");
            foundIds.put(cacheKey, id);
        }
        return id;
    }

    /**
     * Returned rather than thrown, so callers write "throw wrongValue(...)" and the compiler sees
     * the branch end.
     */
    private KDBizException wrongValue(String field, String text) {
        return new KDBizException(String.format(ResManager.loadKDString("%1$s的值“%2$s”不正确。", "MemberExcelImportHandler_6", PROJECT),
                caption(field), text));
    }

    /** The caption of a column, without the mark of a required one. */
    private String caption(String field) {
        // Keys are the headers' column numbers, which serve as the field keys of the rows; "*" is
        // stripped from the name. A field without a header is shown by its key.
        if (captions == null) {
            captions = new HashMap<>();
            for (Header h : getContext().getTemplateData(true).getSheetHeaderMap().values()) {
                captions.put(h.getColumnNum(), h.getName().replace("*", ""));
            }
        }
        return captions.getOrDefault(field, field);
    }

    /**
     * Keyed the same way as the property columns of the sheet, so readRow finds a property by its
     * column key.
     */
    private Map<String, MemberProp> getProps() {
        if (props == null) {
            props = new HashMap<>();
            for (MemberProp p : getContext().getProps()) {
                props.put(MemberContext.PROPERTY_PREFIX + p.getNumber(), p);
            }
        }
        return props;
    }

    // ------------------------------------------------------------------------------------ importing

    @Override
    protected void importRows(Map<Integer, ImportMemberRow> rows, ValidResult<String> valid) {
        // Loads the members once, refuses duplicate numbers, splits rows into updates and
        // additions, checks parents of additions, orders them, and only then saves; every refusal
        // is recorded in valid, and rows saved are counted afterwards.
        SaveMemberContext ctx = getContext();
        EpbsModelCache modelCache = ctx.getModelCache();
        ViewBean view = ctx.getView();
        String treeEntity = ctx.getMemberTreeEntity();
        long modelId = ctx.getModelId();
        EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(modelId, ctx.getDimensionId());

        // the members of the view, and of the other views of its group, by lower-case number
        Map<String, DynamicObject> inView = new HashMap<>();
        Map<Long, String> numberById = new HashMap<>();
        Map<String, DynamicObject> inGroup = new HashMap<>();
        Map<Long, Integer> lastSeq = new HashMap<>();
        // Covers the rows of this view and, when the view is in a group, the rows of every view of
        // that group, all within the dimension.
        QFilter scope = new QFilter("view", "=", view.getId());
        if (view.getGroupId() != 0L) {
            scope = scope.or(new QFilter("viewgp", "=", view.getGroupId()));
        }
        for (DynamicObject m : QueryServiceHelper.query(treeEntity, "id,number,view,parent,reftype,member,longnumber,level,isleaf,dseq,datatype,enum",
                new QFilter("dimension", "=", ctx.getDimensionId()).and(scope).toArray())) {
            String lower = lower(m.getString("number"));
            if (m.getLong("view") == view.getId()) {
                // a number shared within the view stands for the member's own row
                DynamicObject seen = inView.get(lower);
                // A row that is not shared replaces a shared one seen before it and is never
                // replaced after; of several shared rows of one number the last one wins.
                if (seen == null || MemberRefTypeEnum.SHARE.getValue().equals(seen.getString("reftype"))) {
                    inView.put(lower, m);
                }
                // Every row of the view, shared ones too, so checkUpdate can name the current
                // parent of a member.
                numberById.put(m.getLong("id"), m.getString("number"));
                // The highest dseq under each parent id, for placing new children after the last:
                // children at 1, 3 and 2 give 3, so the next new child gets 4.
                lastSeq.merge(m.getLong("parent"), m.getInt("dseq"), Math::max);
            } else {
                // The first row found in another view of the group stands for the number there.
                inGroup.putIfAbsent(lower, m);
            }
        }

        // a number may be in the file once
        Map<String, List<ImportMemberRow>> byNumber = new LinkedHashMap<>();
        // Numbers are compared lower-case, so "A01" and "a01" are the same; rows without a number
        // are left out.
        for (ImportMemberRow row : rows.values()) {
            if (StringUtils.isNotEmpty(row.getNumber())) {
                byNumber.computeIfAbsent(lower(row.getNumber()), k -> new ArrayList<>()).add(row);
            }
        }
        for (List<ImportMemberRow> same : byNumber.values()) {
            if (same.size() > 1) {
                // Every row of a repeated number is refused, the first one included.
                for (ImportMemberRow row : same) {
                    valid.addError(rowKey(row.rowIndex), String.format(ResManager.loadKDString("编码“%s”在导入文件中重复。",
                            "MemberExcelImportHandler_7", PROJECT), row.getNumber()));
                }
            }
        }

        // which rows update a member and which add one
        List<ImportMemberRow> updates = new ArrayList<>();
        Map<String, ImportMemberRow> adds = new LinkedHashMap<>();
        // Rows that already have errors are left out; the rest either update the view's member of
        // their number, are refused because another view of the group has it, or become additions
        // keyed by lower-case number.
        for (ImportMemberRow row : rows.values()) {
            String key = rowKey(row.rowIndex);
            if (valid.hasError(key)) {
                continue;
            }
            DynamicObject existing = inView.get(lower(row.getNumber()));
            if (existing != null) {
                checkUpdate(row, existing, numberById, valid);
                if (!valid.hasError(key)) {
                    row.existing = existing;
                    updates.add(row);
                }
            } else if (inGroup.containsKey(lower(row.getNumber()))) {
                // The group's name is shown empty when the model cache does not have the group.
                ViewBean group = modelCache.getViewById(view.getGroupId());
                valid.addError(key, String.format(ResManager.loadKDString("“%1$s”成员已经在“%2$s”视图组下存在，请使用新增共享成员功能。",
                        "MemberExcelImportHandler_8", PROJECT), row.getNumber(), group == null ? "" : group.getNameString()));
            } else {
                checkDataType(row, null, valid);
                if (!valid.hasError(key)) {
                    adds.put(lower(row.getNumber()), row);
                }
            }
        }

        // where each new member goes: parents before their children
        Map<Long, String> parentRefusals = new HashMap<>();
        // Only additions with a parent cell are checked; an empty parent makes a top member. A row
        // stays in adds even when refused here, and orderNewMembers leaves refused rows out.
        for (ImportMemberRow row : adds.values()) {
            String parentNumber = row.getParentNumber();
            if (StringUtils.isEmpty(parentNumber)) {
                continue;
            }
            String key = rowKey(row.rowIndex);
            DynamicObject parent = inView.get(lower(parentNumber));
            // Checked before the view's members, so a row naming itself is refused even when the
            // number is also in the view.
            if (lower(parentNumber).equals(lower(row.getNumber()))) {
                valid.addError(key, ResManager.loadKDString("上级成员不能是成员自身。", "MemberExcelImportHandler_9", PROJECT));
            } else if (parent != null) {
                // Each parent of the view is checked once: an empty string means it may take
                // members, else the message of the check is kept and given to every row under it.
                String refusal = parentRefusals.computeIfAbsent(parent.getLong("id"), id -> {
                    try {
                        MemberAddNewValidUtil.check(modelCache, memberCache, id, true);
                        return "";
                    } catch (KDBizException e) {
                        return e.getMessage();
                    }
                });
                if (refusal.isEmpty()) {
                    row.existingParent = parent;
                } else {
                    valid.addError(key, refusal);
                }
            } else if (!adds.containsKey(lower(parentNumber)) && !byNumber.containsKey(lower(parentNumber))) {
                valid.addError(key, String.format(ResManager.loadKDString("上级成员“%s”不存在。", "MemberExcelImportHandler_10", PROJECT),
                        parentNumber));
            }
        }
        List<ImportMemberRow> ordered = orderNewMembers(adds, valid);

        // With nothing to save, no transaction is opened, no numbers are recorded and the caches
        // stay as they are.
        if (ordered.isEmpty() && updates.isEmpty()) {
            return;
        }
        // save sets the saved flags only at its very end, so only rows of a save that ran through
        // are counted.
        TXUtils.requiresNew("MemberExcelImport", tx -> save(ordered, updates, lastSeq, modelId));
        for (ImportMemberRow row : rows.values()) {
            if (row.saved) {
                saveMemberNumbers.add(row.getNumber());
            }
        }
        // Both caches are dropped so later reads see the new members, their data and their
        // property values.
        EpbsMemberCacheHelper.invalidate(modelId, ctx.getDimensionId());
        EpbsPropCacheHelper.invalidate(ctx.getDimensionId());
    }

    /** A row of a member of the view may update it: not a shared one, and not under another parent. */
    private void checkUpdate(ImportMemberRow row, DynamicObject existing, Map<Long, String> numberById, ValidResult<String> valid) {
        // Checks stop at the first refusal, in this order: the operation, a shared member, the
        // parent, then the data type. In ADD mode every number of the view is refused.
        String key = rowKey(row.rowIndex);
        if (!getContext().isAddAndUpdate()) {
            valid.addError(key, String.format(ResManager.loadKDString("编码“%s”已存在。", "MemberExcelImportHandler_11", PROJECT), row.getNumber()));
            return;
        }
        if (MemberRefTypeEnum.SHARE.getValue().equals(existing.getString("reftype"))) {
            valid.addError(key, ResManager.loadKDString("共享成员不能通过导入修改。", "MemberExcelImportHandler_12", PROJECT));
            return;
        }
        // An empty parent cell keeps the parent. Otherwise it must equal the current parent's
        // number ignoring case: a member under "P1" accepts "p1" and refuses "P2"; a top member
        // has no parent number, so any parent cell refuses it.
        String parentNumber = row.getParentNumber();
        String current = numberById.get(existing.getLong("parent"));
        if (StringUtils.isNotEmpty(parentNumber) && !lower(parentNumber).equals(lower(current))) {
            valid.addError(key, ResManager.loadKDString("不能通过导入修改上级成员。", "MemberExcelImportHandler_13", PROJECT));
            return;
        }
        checkDataType(row, existing, valid);
    }

    /** A member whose data type is enum needs its enum item. */
    private void checkDataType(ImportMemberRow row, DynamicObject existing, ValidResult<String> valid) {
        // Each value is taken from the row's cell when it has one, else from the stored member; a
        // new member without a data type cell passes, as save gives it the default type later.
        Object dataType = row.values.containsKey(MemberContext.DATATYPE) ? row.values.get(MemberContext.DATATYPE)
                : existing == null ? null : existing.getString("datatype");
        Object enumId = row.values.containsKey(MemberContext.ENUM) ? row.values.get(MemberContext.ENUM)
                : existing == null ? 0L : existing.getLong("enum");
        // Enum ids come from findId as long values, so the cast to Number holds; an enum type
        // without an enum item (no cell, or 0 stored) is refused.
        if (MemberDataTypeEnum.ENUM.getCode().equals(dataType) && (enumId == null || ((Number) enumId).longValue() == 0L)) {
            valid.addError(rowKey(row.rowIndex), ResManager.loadKDString("数据类型为枚举时，枚举项编码必填。", "MemberExcelImportHandler_14", PROJECT));
        }
    }

    /**
     * The new members in an order that puts each one after its parent, with their long number and
     * level. A row whose parent row was refused, or whose parents go round in a circle, is refused.
     */
    private List<ImportMemberRow> orderNewMembers(Map<String, ImportMemberRow> adds, ValidResult<String> valid) {
        // Repeats passes over the rows not yet placed; a row is placed once its parent is a top,
        // an existing member or an already placed row, and a row placed earlier in the same pass
        // already counts. Rows C (parent B), B (parent A) and A in that order take three passes
        // and get long numbers "A", "A!B", "A!B!C" with levels 1, 2, 3. A pass that places nothing
        // ends the loop.
        List<ImportMemberRow> ordered = new ArrayList<>();
        Set<ImportMemberRow> done = new HashSet<>();
        Set<ImportMemberRow> pending = new LinkedHashSet<>();
        for (ImportMemberRow row : adds.values()) {
            if (!valid.hasError(rowKey(row.rowIndex))) {
                pending.add(row);
            }
        }
        boolean progress = true;
        while (!pending.isEmpty() && progress) {
            progress = false;
            for (ImportMemberRow row : new ArrayList<>(pending)) {
                String parentNumber = row.getParentNumber();
                if (StringUtils.isEmpty(parentNumber)) {
                    row.longNumber = row.getNumber();
                    row.level = 1;
                } else if (row.existingParent != null) {
                    // A parent with long number "P1!P2" at level 2 gives "P1!P2!A01" at level 3.
                    row.longNumber = row.existingParent.getString("longnumber") + "!" + row.getNumber();
                    row.level = row.existingParent.getInt("level") + 1;
                } else {
                    ImportMemberRow parentRow = adds.get(lower(parentNumber));
                    // A parent that is no addition (a refused or group row) or is not placed yet
                    // keeps the row pending for a later pass.
                    if (parentRow == null || !done.contains(parentRow)) {
                        continue;
                    }
                    row.parentRow = parentRow;
                    row.longNumber = parentRow.longNumber + "!" + row.getNumber();
                    row.level = parentRow.level + 1;
                }
                ordered.add(row);
                done.add(row);
                pending.remove(row);
                progress = true;
            }
        }
        // Rows still pending after the passes are refused, each with its own parent number in the
        // message.
        for (ImportMemberRow row : pending) {
            // following the parents from the row comes back to it only when it is in a circle
            Set<ImportMemberRow> chain = new LinkedHashSet<>();
            ImportMemberRow r = row;
            // Walks up the pending parents until it leaves them or meets a row already walked. For
            // A under B and B under A, starting at A the walk comes back to A: a circle. For C
            // under a refused row, or under a row of a circle C is not in, it stops elsewhere, and
            // C is refused because its parent failed.
            while (r != null && pending.contains(r) && chain.add(r)) {
                r = adds.get(lower(r.getParentNumber()));
            }
            String msg = r == row
                    ? ResManager.loadKDString("上级成员“%s”与本成员构成循环。", "MemberExcelImportHandler_15", PROJECT)
                    : ResManager.loadKDString("上级成员“%s”导入失败。", "MemberExcelImportHandler_16", PROJECT);
            valid.addError(rowKey(row.rowIndex), String.format(msg, row.getParentNumber()));
        }
        return ordered;
    }

    // ------------------------------------------------------------------------------------ saving

    private void save(List<ImportMemberRow> adds, List<ImportMemberRow> updates, Map<Long, Integer> lastSeq, long modelId) {
        SaveMemberContext ctx = getContext();
        String treeEntity = ctx.getMemberTreeEntity();
        String baseEntity = ctx.getBaseMemberEntity();
        ViewBean view = ctx.getView();
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();

        // Model, dimension, view and group are loaded as objects so new member rows can refer to
        // them; groupObj stays null for a view without a group.
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, ctx.getModelCache().getMetaDataEntity("epbs_model"));
        DynamicObject dimension = BusinessDataServiceHelper.loadSingle(ctx.getDimensionId(), ctx.getModelCache().getMetaDataEntity("epbs_dimension"));
        DynamicObject viewObj = BusinessDataServiceHelper.loadSingle(view.getId(), ctx.getModelCache().getMetaDataEntity("epbs_struct_view"));
        DynamicObject groupObj = view.getGroupId() == 0L ? null
                : BusinessDataServiceHelper.loadSingle(view.getGroupId(), ctx.getModelCache().getMetaDataEntity("epbs_struct_view"));

        // the stored members the import changes: those updated, and parents that stop being leaves
        Map<Long, DynamicObject> loaded = new LinkedHashMap<>();
        // One object per id: an updated member that is also the parent of a new one is the same
        // object, so both changes land on it and it is saved once.
        for (ImportMemberRow row : updates) {
            loaded.put(row.existing.getLong("id"), BusinessDataServiceHelper.loadSingle(row.existing.getLong("id"), treeEntity));
        }
        for (ImportMemberRow row : adds) {
            if (row.existingParent != null) {
                long id = row.existingParent.getLong("id");
                loaded.computeIfAbsent(id, k -> BusinessDataServiceHelper.loadSingle(k, treeEntity)).set("isleaf", Boolean.FALSE);
            }
        }

        List<DynamicObject> bases = new ArrayList<>();
        List<DynamicObject> trees = new ArrayList<>();
        // Ids are made up front; index i of each array belongs to the i-th addition, in
        // parent-first order.
        long[] baseIds = DBServiceHelper.genLongIds(baseEntity, adds.size());
        long[] treeIds = DBServiceHelper.genLongIds(treeEntity, adds.size());
        Map<ImportMemberRow, DynamicObject> newTrees = new HashMap<>();
        // The order from orderNewMembers puts each new parent into newTrees before its children
        // look it up.
        for (int i = 0; i < adds.size(); i++) {
            ImportMemberRow row = adds.get(i);
            DynamicObject base = BusinessDataServiceHelper.newDynamicObject(baseEntity);
            base.set("id", baseIds[i]);
            row.baseId = baseIds[i];
            base.set("number", row.getNumber());
            base.set("name", row.getName());
            DynamicObject tree = BusinessDataServiceHelper.newDynamicObject(treeEntity);
            tree.set("id", treeIds[i]);
            tree.set("model", model);
            tree.set("dimension", dimension);
            tree.set("view", viewObj);
            tree.set("viewgp", groupObj);
            tree.set("number", row.getNumber());
            tree.set("name", row.getName());
            tree.set("shownumber", row.getNumber());
            tree.set("longnumber", row.longNumber);
            tree.set("level", row.level);
            tree.set("isleaf", Boolean.TRUE);
            tree.set("member", base);
            tree.set("reftype", MemberRefTypeEnum.ADDNEW.getValue());
            tree.set("enable", Boolean.TRUE);
            tree.set("aggoprt", AggoprtEnum.ADD.getValue());
            tree.set("storagetype", MemberStorageTypeEnum.STORED.getValue());
            // The parent is the new row's object, the loaded existing parent, or none for a top
            // member (id 0).
            DynamicObject parent = row.parentRow != null ? newTrees.get(row.parentRow)
                    : row.existingParent != null ? loaded.get(row.existingParent.getLong("id")) : null;
            long parentId = parent == null ? 0L : parent.getLong("id");
            // New children follow the last known sequence under their parent: two new members
            // under a parent whose highest dseq is 3 get 4 and 5; a new parent starts its children
            // at 1.
            int seq = lastSeq.getOrDefault(parentId, 0) + 1;
            lastSeq.put(parentId, seq);
            tree.set("parent", parent);
            tree.set("dseq", seq);
            // A new parent was created as a leaf; its first child makes it not one.
            if (parent != null) {
                parent.set("isleaf", Boolean.FALSE);
            }
            // Writing the default type into the row's values makes setValues apply what follows
            // from a data type to the new member too.
            if (ctx.getDimType().getDimTypeEnum().hasDataType() && !row.values.containsKey(MemberContext.DATATYPE)) {
                row.values.put(MemberContext.DATATYPE, MemberDataTypeEnum.DEFAULT.getCode());
            }
            tree.set("creator", userId);
            tree.set("createtime", now);
            setValues(row, tree, base, userId, now);
            newTrees.put(row, tree);
            bases.add(base);
            trees.add(tree);
        }

        Map<Long, DynamicObject> loadedBases = new LinkedHashMap<>();
        // The name cell is required, so every update sets the name on the member's row and on its
        // own data, when it has own data (member id not 0).
        for (ImportMemberRow row : updates) {
            DynamicObject tree = loaded.get(row.existing.getLong("id"));
            tree.set("name", row.getName());
            long baseId = row.existing.getLong("member");
            DynamicObject base = baseId == 0L ? null : BusinessDataServiceHelper.loadSingle(baseId, baseEntity);
            if (base != null) {
                base.set("name", row.getName());
                loadedBases.put(baseId, base);
            }
            setValues(row, tree, base, userId, now);
            // the other rows of the member (shared in other views) show its own data too
            if (baseId != 0L) {
                List<Object> otherIds = new ArrayList<>();
                for (DynamicObject other : QueryServiceHelper.query(treeEntity, "id",
                        new QFilter("member", "=", baseId).and("id", "!=", tree.getLong("id")).toArray())) {
                    otherIds.add(other.getLong("id"));
                }
                for (DynamicObject other : otherIds.isEmpty() ? new DynamicObject[0]
                        : BusinessDataServiceHelper.load(otherIds.toArray(), tree.getDynamicObjectType())) {
                    DynamicObject same = loaded.computeIfAbsent(other.getLong("id"), k -> other);
                    same.set("name", row.getName());
                    setBaseValues(row, same);
                }
            }
        }

        // Own data is saved before the rows that refer to it, then property values; the saved
        // flags are set only after all three saves.
        bases.addAll(loadedBases.values());
        trees.addAll(loaded.values());
        SaveServiceHelper.save(bases.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(trees.toArray(new DynamicObject[0]));
        saveProps(adds, updates, modelId);
        for (ImportMemberRow row : adds) {
            row.saved = true;
        }
        for (ImportMemberRow row : updates) {
            row.saved = true;
        }
    }

    /** Sets the filled cells of a row on the member's row in the view and on its own data. */
    private void setValues(ImportMemberRow row, DynamicObject tree, DynamicObject base, Long userId, Date now) {
        // Tree-only fields go to the member's row in the view; all other fields go both to that
        // row and to the own data. The data-type rules below run after the cells, so they override
        // aggregation and storage cells of the same row.
        for (Map.Entry<String, Object> v : row.values.entrySet()) {
            if (TREE_ONLY_FIELDS.contains(v.getKey())) {
                setIfField(tree, v.getKey(), v.getValue());
            }
        }
        setBaseValues(row, tree);
        if (base != null) {
            setBaseValues(row, base);
        }
        Object dataType = row.values.get(MemberContext.DATATYPE);
        if (dataType != null && !MemberDataTypeEnum.isDyCalc(dataType.toString())) {
            // text and enum values do not aggregate and are stored
            tree.set("aggoprt", AggoprtEnum.SKIP.getValue());
            tree.set("storagetype", MemberStorageTypeEnum.STORED.getValue());
        }
        // Applies only in an Account dimension when the row gives a data type and no direction;
        // the direction is written to the own data too.
        if (dataType != null && !row.values.containsKey(MemberContext.DRCRDIRECT)
                && getContext().getDimType().getDimTypeEnum() == DimTypeEnum.Account) {
            // an account of numbers takes debit plus credit minus unless it has a direction; others none
            String current = tree.getString("drcrdirect");
            String direction = !MemberDataTypeEnum.isDyCalc(dataType.toString()) ? DrCRDirectEnum.NONE.getIndex()
                    : StringUtils.isEmpty(current) || DrCRDirectEnum.NONE.getIndex().equals(current)
                    ? DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getIndex() : current;
            tree.set("drcrdirect", direction);
            if (base != null) {
                base.set("drcrdirect", direction);
            }
        }
        // Set on both new and updated rows of the view.
        tree.set("modifier", userId);
        tree.set("modifytime", now);
    }

    /**
     * Used for the own data, the member's row in the view, and the member's rows in other views.
     */
    private static void setBaseValues(ImportMemberRow row, DynamicObject obj) {
        for (Map.Entry<String, Object> v : row.values.entrySet()) {
            if (!TREE_ONLY_FIELDS.contains(v.getKey())) {
                setIfField(obj, v.getKey(), v.getValue());
            }
        }
    }

    /**
     * Fields the entity does not have are skipped, so one row of values can be set on both the own
     * data and the view's row.
     */
    private static void setIfField(DynamicObject obj, String field, Object value) {
        if (obj.getDataEntityType().getProperty(field) != null) {
            obj.set(field, value);
        }
    }

    /** Replaces the members' values of the properties their rows fill. */
    private void saveProps(List<ImportMemberRow> adds, List<ImportMemberRow> updates, long modelId) {
        // For an update, only the stored values of the properties its row fills are deleted;
        // properties whose cells were empty keep their values. Then one value row is made per
        // filled property for every added and updated member, keyed by its own data id, which save
        // put into baseId for additions.
        String entity = getContext().getModelCache().getMetaDataEntity("epbs_membpropval");
        List<DynamicObject> values = new ArrayList<>();
        List<ImportMemberRow> all = new ArrayList<>(adds);
        all.addAll(updates);
        for (ImportMemberRow row : updates) {
            if (row.propValues.isEmpty()) {
                continue;
            }
            List<Long> propIds = new ArrayList<>();
            for (MemberProp p : row.propValues.keySet()) {
                propIds.add(p.getId());
            }
            DeleteServiceHelper.delete(entity, new QFilter("memberid", "=", row.existing.getLong("member"))
                    .and("propertydefined", "in", propIds).toArray());
        }
        for (ImportMemberRow row : all) {
            long baseId = row.existing != null ? row.existing.getLong("member") : row.baseId;
            for (Map.Entry<MemberProp, String> v : row.propValues.entrySet()) {
                DynamicObject value = BusinessDataServiceHelper.newDynamicObject(entity);
                value.set("model", modelId);
                value.set("dimension", getContext().getDimensionId());
                value.set("memberid", baseId);
                value.set("propertydefined", v.getKey().getId());
                value.set("propval", v.getValue());
                values.add(value);
            }
        }
        if (!values.isEmpty()) {
            SaveServiceHelper.save(values.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Locale.ROOT keeps the case mapping the same on any server locale; null stays null, so
     * lookups by a missing parent number simply find nothing.
     */
    private static String lower(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    /** A data row of a member sheet, as the import works on it. */
    public static class ImportMemberRow {
        /**
         * Key of the row's errors in ValidResult, through rowKey.
         */
        private final int rowIndex;
        private final Map<String, String> data;
        /** The filled cells of the member's fields, as values of the fields. */
        private final Map<String, Object> values = new LinkedHashMap<>();
        /** The filled cells of custom properties, as values kept for the member. */
        private final Map<MemberProp, String> propValues = new LinkedHashMap<>();
        /**
         * Set for an update: the member's row in the view.
         */
        private DynamicObject existing;
        /**
         * The view's member this addition goes under, when its parent is not another row of the
         * file.
         */
        private DynamicObject existingParent;
        /**
         * The row of the file this addition goes under, set by orderNewMembers.
         */
        private ImportMemberRow parentRow;
        /**
         * Long number and level are set by orderNewMembers for additions only.
         */
        private String longNumber;
        private int level;
        /**
         * Id of the new own data, set by save and read by saveProps.
         */
        private long baseId;
        /**
         * Set at the end of save; importRows collects the numbers of rows with it set.
         */
        private boolean saved;

        public ImportMemberRow(int rowIndex, Map<String, String> data) {
            this.rowIndex = rowIndex;
            this.data = data;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public String getNumber() {
            return data.get(MemberContext.NUMBER);
        }

        public String getName() {
            return data.get(MemberContext.NAME);
        }

        public String getParentNumber() {
            return data.get(MemberContext.PARENT_NUMBER);
        }

        /** The cell text of a column (by field key); "" for an empty cell. */
        public String get(String field) {
            return data.getOrDefault(field, "");
        }
    }
}
