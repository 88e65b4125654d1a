package kd.epm.epbs.business.model.enumman.enumimport;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.enumman.enumimport.bean.EnumImportContext;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.enums.model.EnumManDataTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;

/**
 * Imports the rows of value sheets into one enum.
 * <p>
 * A row needs a number (by the number rule) and a value of the enum's data type (a number, a date as
 * yyyy-MM-dd, or any text); number and value may each appear once in the file and the value once in the
 * enum. A row whose number the enum has updates that value's value and status when the context's
 * operation is ADD_AND_UPDATE (else it is refused); its parent cannot be changed. Any other row adds a
 * value under its parent (only text values have one: a value of the enum or another row of the file;
 * none makes a top value). A new value gets its long number, level and order among its siblings (after
 * the last), is a leaf and is enabled unless its status says otherwise; its parent stops being a leaf.
 * <p>
 * Rows with something wrong are reported by sheet row (a row under a refused row is refused too); the
 * other rows of the workbook are saved together.
 */
public class EnumExcelImportHandler extends ExcelImportHandler<EnumImportContext, EnumExcelImportHandler.EnumRow> {
    private static final String PROJECT = "epm-epbs-business";
    private static final Pattern CODE_IN_BRACKETS = Pattern.compile("^(.*)[(（]([^()（）]*)[)）]$");
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private final Set<String> saveMemberNumbers = new LinkedHashSet<>();
    private DynamicObject item;

    public EnumExcelImportHandler(EnumImportContext context) {
        super(context);
    }

    /** The numbers of the values the import added or updated. */
    public Collection<String> getSaveMemberNumbers() {
        return saveMemberNumbers;
    }

    @Override
    public void execute(List<WorkBookData> workBookDataList) {
        item = getContext().getEnumItem();
        super.execute(workBookDataList);
    }

    private boolean isText() {
        return EnumManDataTypeEnum.TXT.getOIndex().equals(item.getString("datatype"));
    }

    // ------------------------------------------------------------------------------------ reading

    @Override
    protected EnumRow readRow(int rowIndex, Map<String, String> data, ValidResult<String> valid) {
        EnumRow row = new EnumRow(rowIndex, data);
        String key = rowKey(rowIndex);
        if (StringUtils.isEmpty(row.number)) {
            valid.addError(key, ResManager.loadKDString("编码不能为空。", "EnumExcelImportHandler_0", PROJECT));
        } else if (!NumberRuleUtils.checkNumberV2(row.number)) {
            valid.addError(key, NumberRuleUtils.getMessageV2());
        }
        if (StringUtils.isEmpty(row.name)) {
            valid.addError(key, ResManager.loadKDString("枚举值不能为空。", "EnumExcelImportHandler_1", PROJECT));
        } else {
            checkValue(row, valid);
        }
        if (StringUtils.isNotEmpty(row.parentNumber) && !isText()) {
            valid.addError(key, ResManager.loadKDString("只有文本类型的枚举值可以有上级。", "EnumExcelImportHandler_2", PROJECT));
        }
        String status = data.get(EnumImportContext.ENABLE);
        if (StringUtils.isNotEmpty(status)) {
            row.enable = toEnable(status);
            if (row.enable == null) {
                valid.addError(key, String.format(ResManager.loadKDString("状态“%s”不正确，请填写启用(1)或禁用(0)。", "EnumExcelImportHandler_3",
                        PROJECT), status));
            }
        }
        return row;
    }

    /** The value must be of the enum's data type: a date is kept as yyyy-MM-dd, a number as it is written. */
    private void checkValue(EnumRow row, ValidResult<String> valid) {
        String type = item.getString("datatype");
        if (EnumManDataTypeEnum.TXT.getOIndex().equals(type)) {
            return;
        }
        if (EnumManDataTypeEnum.DATE.getOIndex().equals(type)) {
            SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
            format.setLenient(false);
            try {
                Date date = format.parse(row.name);
                row.name = format.format(date);
            } catch (ParseException e) {
                valid.addError(rowKey(row.rowIndex), String.format(ResManager.loadKDString("“%s”不是日期（yyyy-MM-dd）。",
                        "EnumExcelImportHandler_4", PROJECT), row.name));
            }
            return;
        }
        try {
            new BigDecimal(row.name);
        } catch (NumberFormatException e) {
            valid.addError(rowKey(row.rowIndex), String.format(ResManager.loadKDString("“%s”不是数字。", "EnumExcelImportHandler_5", PROJECT),
                    row.name));
        }
    }

    /** "1" or "0" from a status cell: the code, the name, or both as "启用(1)"; null when it is none of them. */
    private static String toEnable(String text) {
        Matcher m = CODE_IN_BRACKETS.matcher(text.trim());
        String value = m.matches() ? m.group(2).trim() : text.trim();
        if ("1".equals(value) || ResManager.loadKDString("启用", "EnumExcelImportHandler_6", PROJECT).equals(value)) {
            return "1";
        }
        if ("0".equals(value) || ResManager.loadKDString("禁用", "EnumExcelImportHandler_7", PROJECT).equals(value)) {
            return "0";
        }
        return null;
    }

    // ------------------------------------------------------------------------------------ checking

    @Override
    protected void importRows(Map<Integer, EnumRow> rows, ValidResult<String> valid) {
        String entity = getContext().getEnumValueEntity();
        Map<String, DynamicObject> byNumber = new HashMap<>();
        Map<Long, String> numberById = new HashMap<>();
        Map<String, String> numberByName = new HashMap<>();
        Map<Long, Integer> lastSeq = new HashMap<>();
        for (DynamicObject v : QueryServiceHelper.query(entity, "id,number,name,parent,longnumber,level,dseq",
                new QFilter("enumitemid", "=", getContext().getEnumItemId()).toArray())) {
            byNumber.put(v.getString("number"), v);
            numberById.put(v.getLong("id"), v.getString("number"));
            numberByName.put(v.getString("name"), v.getString("number"));
            lastSeq.merge(v.getLong("parent"), v.getInt("dseq"), Math::max);
        }

        // a number and a value may be in the file once
        refuseRepeated(rows, valid, true);
        refuseRepeated(rows, valid, false);

        // which rows update a value and which add one
        List<EnumRow> updates = new ArrayList<>();
        Map<String, EnumRow> adds = new LinkedHashMap<>();
        for (EnumRow row : rows.values()) {
            String key = rowKey(row.rowIndex);
            if (valid.hasError(key)) {
                continue;
            }
            String owner = numberByName.get(row.name);
            if (owner != null && !owner.equals(row.number)) {
                valid.addError(key, String.format(ResManager.loadKDString("枚举值“%s”已存在。", "EnumExcelImportHandler_8", PROJECT), row.name));
                continue;
            }
            DynamicObject existing = byNumber.get(row.number);
            if (existing == null) {
                adds.put(row.number, row);
            } else if (!getContext().isAddAndUpdate()) {
                valid.addError(key, String.format(ResManager.loadKDString("编码“%s”已存在。", "EnumExcelImportHandler_9", PROJECT), row.number));
            } else if (StringUtils.isNotEmpty(row.parentNumber) && !row.parentNumber.equals(numberById.get(existing.getLong("parent")))) {
                valid.addError(key, ResManager.loadKDString("不能通过导入修改上级。", "EnumExcelImportHandler_10", PROJECT));
            } else {
                row.existing = existing;
                updates.add(row);
            }
        }

        // where each new value goes: its parent first
        for (EnumRow row : adds.values()) {
            if (StringUtils.isEmpty(row.parentNumber)) {
                continue;
            }
            String key = rowKey(row.rowIndex);
            if (row.parentNumber.equals(row.number)) {
                valid.addError(key, ResManager.loadKDString("上级不能是枚举值自身。", "EnumExcelImportHandler_11", PROJECT));
            } else if (byNumber.containsKey(row.parentNumber)) {
                row.existingParent = byNumber.get(row.parentNumber);
            } else if (!adds.containsKey(row.parentNumber)) {
                valid.addError(key, String.format(ResManager.loadKDString("上级编码“%s”不存在。", "EnumExcelImportHandler_12", PROJECT),
                        row.parentNumber));
            }
        }
        List<EnumRow> ordered = orderNewValues(adds, valid);
        if (ordered.isEmpty() && updates.isEmpty()) {
            return;
        }
        TXUtils.requiresNew("EnumExcelImport", tx -> save(entity, ordered, updates, lastSeq));
        for (EnumRow row : rows.values()) {
            if (row.saved) {
                saveMemberNumbers.add(row.number);
            }
        }
        EpbsEnumCacheHelper.invalidate(getContext().getEnumItemId());
    }

    /** Refuses every row whose number (or value) another row of the file has too. */
    private static void refuseRepeated(Map<Integer, EnumRow> rows, ValidResult<String> valid, boolean byNumber) {
        Map<String, List<EnumRow>> same = new LinkedHashMap<>();
        for (EnumRow row : rows.values()) {
            String value = byNumber ? row.number : row.name;
            if (StringUtils.isNotEmpty(value)) {
                same.computeIfAbsent(value, k -> new ArrayList<>()).add(row);
            }
        }
        for (Map.Entry<String, List<EnumRow>> e : same.entrySet()) {
            if (e.getValue().size() > 1) {
                String msg = byNumber
                        ? ResManager.loadKDString("编码“%s”在导入文件中重复。", "EnumExcelImportHandler_13", PROJECT)
                        : ResManager.loadKDString("枚举值“%s”在导入文件中重复。", "EnumExcelImportHandler_14", PROJECT);
                for (EnumRow row : e.getValue()) {
                    valid.addError(rowKey(row.rowIndex), String.format(msg, e.getKey()));
                }
            }
        }
    }

    /**
     * The new values in an order that puts each one after its parent, with their long number and
     * level. A row whose parent row was refused, or whose parents go round in a circle, is refused.
     */
    private static List<EnumRow> orderNewValues(Map<String, EnumRow> adds, ValidResult<String> valid) {
        List<EnumRow> ordered = new ArrayList<>();
        Set<EnumRow> pending = new LinkedHashSet<>();
        for (EnumRow row : adds.values()) {
            if (!valid.hasError(rowKey(row.rowIndex))) {
                pending.add(row);
            }
        }
        boolean progress = true;
        while (!pending.isEmpty() && progress) {
            progress = false;
            for (EnumRow row : new ArrayList<>(pending)) {
                if (StringUtils.isEmpty(row.parentNumber)) {
                    row.longNumber = row.number;
                    row.level = 1;
                } else if (row.existingParent != null) {
                    row.longNumber = row.existingParent.getString("longnumber") + "!" + row.number;
                    row.level = row.existingParent.getInt("level") + 1;
                } else {
                    EnumRow parentRow = adds.get(row.parentNumber);
                    if (!ordered.contains(parentRow)) {
                        continue;
                    }
                    row.parentRow = parentRow;
                    row.longNumber = parentRow.longNumber + "!" + row.number;
                    row.level = parentRow.level + 1;
                }
                ordered.add(row);
                pending.remove(row);
                progress = true;
            }
        }
        for (EnumRow row : pending) {
            valid.addError(rowKey(row.rowIndex), String.format(ResManager.loadKDString("上级“%s”未能导入。", "EnumExcelImportHandler_15", PROJECT),
                    row.parentNumber));
        }
        return ordered;
    }

    // ------------------------------------------------------------------------------------ saving

    private void save(String entity, List<EnumRow> adds, List<EnumRow> updates, Map<Long, Integer> lastSeq) {
        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        // the stored values that change (updated ones, and parents that stop being leaves), each loaded once
        Map<Long, DynamicObject> loaded = new LinkedHashMap<>();
        for (EnumRow row : updates) {
            DynamicObject value = loaded.computeIfAbsent(row.existing.getLong("id"), id -> BusinessDataServiceHelper.loadSingle(id, entity));
            value.set("name", new LocaleString(row.name));
            if (row.enable != null) {
                value.set("enable", row.enable);
            }
            value.set("modifier", userId);
            value.set("modifytime", now);
        }
        List<DynamicObject> changed = new ArrayList<>();
        long[] ids = DBServiceHelper.genLongIds(entity, adds.size());
        for (int i = 0; i < adds.size(); i++) {
            EnumRow row = adds.get(i);
            DynamicObject value = BusinessDataServiceHelper.newDynamicObject(entity);
            value.set("id", ids[i]);
            DynamicObject parent = null;
            if (row.parentRow != null) {
                parent = row.parentRow.saving;
            } else if (row.existingParent != null) {
                parent = loaded.computeIfAbsent(row.existingParent.getLong("id"), id -> BusinessDataServiceHelper.loadSingle(id, entity));
            }
            long parentId = parent == null ? 0L : parent.getLong("id");
            if (parent != null) {
                parent.set("isleaf", false);
            }
            value.set("parent", parent);
            value.set("number", row.number);
            value.set("name", new LocaleString(row.name));
            value.set("enumitemid", item.getLong("id"));
            value.set("model", item.getLong("model"));
            value.set("datatype", item.getString("datatype"));
            value.set("longnumber", row.longNumber);
            value.set("level", row.level);
            value.set("isleaf", true);
            value.set("dseq", lastSeq.merge(parentId, 1, Integer::sum));
            value.set("enable", row.enable == null ? "1" : row.enable);
            value.set("creator", userId);
            value.set("createtime", now);
            value.set("modifier", userId);
            value.set("modifytime", now);
            row.saving = value;
            changed.add(value);
        }
        changed.addAll(loaded.values());
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        adds.forEach(r -> r.saved = true);
        updates.forEach(r -> r.saved = true);
    }

    /** A data row of a value sheet. */
    public static final class EnumRow {
        final int rowIndex;
        final String number;
        String name;
        final String parentNumber;
        String enable;
        DynamicObject existing;
        DynamicObject existingParent;
        EnumRow parentRow;
        String longNumber;
        int level;
        DynamicObject saving;
        boolean saved;

        EnumRow(int rowIndex, Map<String, String> data) {
            this.rowIndex = rowIndex;
            this.number = data.get(EnumImportContext.NUMBER);
            this.name = data.get(EnumImportContext.NAME);
            this.parentNumber = data.get(EnumImportContext.PARENT_NUMBER);
        }
    }
}
