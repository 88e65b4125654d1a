/*
 * Works in two passes: readRow turns each sheet row into a field map, recording that row's errors
 * under its row key, and importRows then checks the rows against each other and against the
 * model's stored fields before copying only rows without errors into the context's data list.
 * Lookups of dimensions, views and enums use entity names resolved by the model cache and are
 * limited to the context's model.
 */
package kd.epm.epbs.business.model.bizmodel.impor.handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.model.bizmodel.impor.context.RelationFieldImportContext;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.ErTableColEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Reads the fields of a data model from the rows of a field sheet; nothing is stored: the fields read go
 * to the context's data list for the editor to take in.
 * <p>
 * A row needs a number (the field number rule, not a reserved column), a name and a type: a dimension
 * field names a dimension of the model (not of the From or Route types) and may name views of it (else
 * the editor takes its default view); a plain field has a data type (text when none is given), an enum
 * for an enum field, and a size. A number may be in the file once (in any case). A field the model has
 * already is refused unless the context updates fields, and a field in use (enabled) keeps its type and
 * data type; a number the model has in another case is refused.
 */
public class RelationFieldExcelImportHandler extends ExcelImportHandler<RelationFieldImportContext, Map<String, Object>> {
    private static final String PROJECT = "epm-epbs-business";
    /**
     * Captures the code in the last bracket pair of a cell; half-width and full-width brackets
     * both match, and the captured code itself may contain no brackets.
     */
    private static final Pattern CODE_IN_BRACKETS = Pattern.compile("^(.*)[(（]([^()（）]*)[)）]$");

    public RelationFieldExcelImportHandler(RelationFieldImportContext context) {
        super(context);
    }

    @Override
    public void execute(List<WorkBookData> workBookDataList) {
        // The shared list is emptied before the base run, so only this file's accepted rows end up
        // in it.
        getContext().getExcelDataList().clear();
        super.execute(workBookDataList);
    }

    @Override
    protected Map<String, Object> readRow(int rowIndex, Map<String, String> data, ValidResult<String> valid) {
        String key = rowKey(rowIndex);
        RelationFieldImportContext context = getContext();
        Map<String, Object> field = new LinkedHashMap<>();
        String number = data.get(RelationFieldImportContext.NUMBER);
        try {
            // A number that breaks the number rule throws KDBizException, whose message is
            // recorded; the reserved-column check is then skipped, because the throw leaves the
            // try block.
            BizModelServiceHelper.checkFieldNumber(context.isUseMultiCube(), number);
            // A non-empty match means the number is one of the reserved column codes, which is
            // refused.
            if (StringUtils.isNotEmpty(ErTableColEnum.getMatchingCodes(Collections.singletonList(number)))) {
                valid.addError(key, String.format(ResManager.loadKDString("编码“%s”为系统预置字段，请更换编码。", "RelationFieldExcelImportHandler_0",
                        PROJECT), number));
            }
        } catch (KDBizException e) {
            valid.addError(key, e.getMessage());
        }
        String name = data.get(RelationFieldImportContext.NAME);
        if (StringUtils.isEmpty(name)) {
            valid.addError(key, ResManager.loadKDString("名称不能为空。", "RelationFieldExcelImportHandler_1", PROJECT));
        }
        field.put("dimnumber", number);
        field.put("dimname", name);
        field.put("dimdescription", data.get(RelationFieldImportContext.DESCRIPTION));
        // An invalid yes/no cell is recorded as an error and stored as false.
        field.put("ismustinput", toBoolean(data.get(RelationFieldImportContext.MUSTINPUT), key, valid));
        // When the model is not multidimensional, short-circuit evaluation skips the metric cell
        // entirely, so a bad value there raises no error and ismetric is false.
        field.put("ismetric", context.isUseMultiCube() && toBoolean(data.get(RelationFieldImportContext.METRIC), key, valid));
        String type = toType(data.get(RelationFieldImportContext.TYPE));
        if (type == null) {
            valid.addError(key, String.format(ResManager.loadKDString("字段类型“%s”不正确，请填写维度(1)或普通字段(0)。", "RelationFieldExcelImportHandler_2",
                    PROJECT), data.get(RelationFieldImportContext.TYPE)));
            // Without a valid type the row is returned without any type-specific keys; the error
            // already recorded keeps it out of the import.
            return field;
        }
        field.put("type", type);
        if (RelationTypeEnum.DIMLIB.getType().equals(type)) {
            readDimension(field, data, key, valid);
        } else {
            readPlainField(field, data, key, valid);
        }
        return field;
    }

    /** The dimension of a dimension field and its views (ids, comma-joined). */
    private void readDimension(Map<String, Object> field, Map<String, String> data, String key, ValidResult<String> valid) {
        EpbsModelCache modelCache = getContext().getModelCache();
        String dimNumber = data.get(RelationFieldImportContext.DIMENSION);
        if (StringUtils.isEmpty(dimNumber)) {
            valid.addError(key, ResManager.loadKDString("维度字段的维度编码不能为空。", "RelationFieldExcelImportHandler_3", PROJECT));
            return;
        }
        // The dimension type is read together with the id so that From and Route dimensions can be
        // refused with the same not-found message.
        DynamicObject dimension = QueryServiceHelper.queryOne(modelCache.getMetaDataEntity("epbs_dimension"), "id,dtypeid.type",
                new QFilter("model", "=", getContext().getModelId()).and("number", "=", dimNumber).toArray());
        if (dimension == null || DimTypeEnum.From.getValue().equals(dimension.getString("dtypeid.type"))
                || DimTypeEnum.Route.getValue().equals(dimension.getString("dtypeid.type"))) {
            valid.addError(key, String.format(ResManager.loadKDString("维度“%s”不存在。", "RelationFieldExcelImportHandler_4", PROJECT), dimNumber));
            return;
        }
        long dimensionId = dimension.getLong("id");
        field.put("dimension", dimensionId);
        // Dimension fields always get the string data type, and dynamic_calc follows the model's
        // multidimensional flag.
        field.put("datatype", BizModelErDataTypeEnum.STRING.getCode());
        field.put("dynamic_calc", getContext().isUseMultiCube());
        String views = data.get(RelationFieldImportContext.VIEW);
        if (StringUtils.isEmpty(views)) {
            return;
        }
        List<String> viewIds = new ArrayList<>();
        // Views are split on half-width or full-width commas, and blank pieces are skipped, so
        // "a,,b" reads two views.
        for (String viewNumber : views.split("[,，]")) {
            if (viewNumber.trim().isEmpty()) {
                continue;
            }
            DynamicObject view = QueryServiceHelper.queryOne(modelCache.getMetaDataEntity("epbs_struct_view"), "id",
                    new QFilter("dimension", "=", dimensionId).and("number", "=", viewNumber.trim()).and("isgroup", "=", false).toArray());
            if (view == null) {
                valid.addError(key, String.format(ResManager.loadKDString("维度“%1$s”没有视图“%2$s”。", "RelationFieldExcelImportHandler_5", PROJECT),
                        dimNumber, viewNumber.trim()));
                // The first missing view ends the lookup, so dimview is not put and later view
                // numbers are not checked.
                return;
            }
            viewIds.add(view.getString("id"));
        }
        // Example: views with ids 11 and 12 give dimview "11,12".
        field.put("dimview", String.join(",", viewIds));
    }

    /** The data type of a plain field, its enum and its size. */
    private void readPlainField(Map<String, Object> field, Map<String, String> data, String key, ValidResult<String> valid) {
        String dataTypeText = data.get(RelationFieldImportContext.DATATYPE);
        // A blank cell means text; anything else goes through toDataType, which accepts a name, a
        // code or both.
        BizModelErDataTypeEnum dataType = StringUtils.isEmpty(dataTypeText) ? BizModelErDataTypeEnum.STRING : toDataType(dataTypeText);
        if (dataType == null) {
            valid.addError(key, String.format(ResManager.loadKDString("数据类型“%s”不正确，请填写文本(1)、数值(2)或枚举(3)。", "RelationFieldExcelImportHandler_6",
                    PROJECT), dataTypeText));
            return;
        }
        field.put("datatype", dataType.getCode());
        field.put("dynamic_calc", false);
        if (dataType == BizModelErDataTypeEnum.ENUMTP) {
            String enumNumber = data.get(RelationFieldImportContext.ENUM);
            // An empty enum number skips the query and falls into the same not-found error, which
            // then shows an empty name.
            DynamicObject enumItem = StringUtils.isEmpty(enumNumber) ? null : QueryServiceHelper.queryOne(
                    getContext().getModelCache().getMetaDataEntity("epbs_enum_item"), "id",
                    new QFilter("model", "=", getContext().getModelId()).and("number", "=", enumNumber).toArray());
            if (enumItem == null) {
                valid.addError(key, String.format(ResManager.loadKDString("枚举“%s”不存在。", "RelationFieldExcelImportHandler_7", PROJECT),
                        enumNumber == null ? "" : enumNumber));
                return;
            }
            field.put("enum", enumItem.getLong("id"));
        }
        String size = data.get(RelationFieldImportContext.FIELDSIZE);
        if (StringUtils.isNotEmpty(size)) {
            try {
                // The trimmed size must parse as an int above zero; zero and negative values are
                // turned into NumberFormatException, so they share one message. Example: " 12 "
                // gives 12, while "0" and "abc" are errors.
                int fieldSize = Integer.parseInt(size.trim());
                if (fieldSize <= 0) {
                    throw new NumberFormatException(size);
                }
                field.put("fieldsize", fieldSize);
            } catch (NumberFormatException e) {
                valid.addError(key, String.format(ResManager.loadKDString("长度“%s”不是正整数。", "RelationFieldExcelImportHandler_8", PROJECT), size));
            }
        }
    }

    @Override
    protected void importRows(Map<Integer, Map<String, Object>> rows, ValidResult<String> valid) {
        // Rows are grouped by their number lower-cased under the English locale, so case folding
        // does not depend on the server's language. Every row of a group with two or more rows is
        // flagged; for example, A1 on row 3 and a1 on row 7 both get the duplicate error.
        Map<String, List<Integer>> byNumber = new LinkedHashMap<>();
        for (Map.Entry<Integer, Map<String, Object>> row : rows.entrySet()) {
            String number = (String) row.getValue().get("dimnumber");
            if (StringUtils.isNotEmpty(number)) {
                byNumber.computeIfAbsent(number.toLowerCase(Locale.ENGLISH), k -> new ArrayList<>()).add(row.getKey());
            }
        }
        for (List<Integer> same : byNumber.values()) {
            if (same.size() > 1) {
                for (Integer rowIndex : same) {
                    valid.addError(rowKey(rowIndex), String.format(ResManager.loadKDString("编码“%s”在导入文件中重复。", "RelationFieldExcelImportHandler_9",
                            PROJECT), rows.get(rowIndex).get("dimnumber")));
                }
            }
        }
        Map<String, String> oldNumbers = new HashMap<>();
        // Maps each stored number, lower-cased, to its stored spelling, so a match that differs
        // only in case can be told apart from an exact one.
        getContext().getOldFieldMap().keySet().forEach(n -> oldNumbers.put(n.toLowerCase(Locale.ENGLISH), n));
        for (Map.Entry<Integer, Map<String, Object>> row : rows.entrySet()) {
            String key = rowKey(row.getKey());
            String number = (String) row.getValue().get("dimnumber");
            // Rows that already have an error are skipped here, so they get no further errors from
            // these checks.
            if (number == null || valid.hasError(key)) {
                continue;
            }
            String old = oldNumbers.get(number.toLowerCase(Locale.ENGLISH));
            if (old == null) {
                continue;
            }
            // Example: a stored Amount and an imported AMOUNT differ only in case and are refused
            // even when updating is allowed.
            if (!old.equals(number)) {
                valid.addError(key, String.format(ResManager.loadKDString("编码“%1$s”与已有字段“%2$s”仅大小写不同。", "RelationFieldExcelImportHandler_10",
                        PROJECT), number, old));
            } else if (!getContext().isAddAndUpdate()) {
                valid.addError(key, String.format(ResManager.loadKDString("字段“%s”已存在。", "RelationFieldExcelImportHandler_11", PROJECT), number));
            } else {
                Map<String, Object> stored = getContext().getOldFieldMap().get(old);
                // isenable may be held as a Boolean or as text, so both Boolean.TRUE and the
                // string "true" count as enabled.
                boolean enabled = Boolean.TRUE.equals(stored.get("isenable")) || "true".equals(String.valueOf(stored.get("isenable")));
                // An enabled field is accepted only if both its type and its datatype equal the
                // stored values; a field that is not enabled may change either.
                if (enabled && (!Objects.equals(stored.get("type"), row.getValue().get("type"))
                        || !Objects.equals(stored.get("datatype"), row.getValue().get("datatype")))) {
                    valid.addError(key, String.format(ResManager.loadKDString("已启用的字段“%s”不能修改字段类型或数据类型。", "RelationFieldExcelImportHandler_12",
                            PROJECT), number));
                }
            }
        }
        // Rows are copied only after every check has run, in the iteration order of the rows map.
        for (Map.Entry<Integer, Map<String, Object>> row : rows.entrySet()) {
            if (!valid.hasError(rowKey(row.getKey()))) {
                getContext().getExcelDataList().add(row.getValue());
            }
        }
    }

    /** "1" (dimension) or "0" (plain) from a type cell: the code, the name, or both as "维度(1)"; null for neither. */
    private static String toType(String text) {
        // Only the bracket code is compared when brackets are present, so a name followed by the
        // plain code in brackets reads as plain whatever the name says; a cell without brackets is
        // compared whole against the code and the localized name.
        String value = code(text);
        if (RelationTypeEnum.DIMLIB.getType().equals(value) || ResManager.loadKDString("维度", "RelationFieldExcelImportHandler_13", PROJECT).equals(value)) {
            return RelationTypeEnum.DIMLIB.getType();
        }
        if (RelationTypeEnum.NOTHING.getType().equals(value) || ResManager.loadKDString("普通字段", "RelationFieldExcelImportHandler_14", PROJECT).equals(value)) {
            return RelationTypeEnum.NOTHING.getType();
        }
        return null;
    }

    private static BizModelErDataTypeEnum toDataType(String text) {
        // The localized names are tried first; any other value goes to the enum's own lookup, and
        // readPlainField reports a null result as an unknown data type.
        String value = code(text);
        if (ResManager.loadKDString("文本", "RelationFieldExcelImportHandler_15", PROJECT).equals(value)) {
            return BizModelErDataTypeEnum.STRING;
        }
        if (ResManager.loadKDString("数值", "RelationFieldExcelImportHandler_16", PROJECT).equals(value)) {
            return BizModelErDataTypeEnum.NUMBER;
        }
        if (ResManager.loadKDString("枚举", "RelationFieldExcelImportHandler_17", PROJECT).equals(value)) {
            return BizModelErDataTypeEnum.ENUMTP;
        }
        return BizModelErDataTypeEnum.getBizModelErTypeEnum(value);
    }

    /** A yes/no cell (是/否, 1/0, true/false; blank is no); anything else is recorded and read as no. */
    private static boolean toBoolean(String text, String key, ValidResult<String> valid) {
        if (StringUtils.isEmpty(text)) {
            return false;
        }
        String value = text.trim();
        // The value is trimmed before comparison; true and false ignore case, while 1, 0 and the
        // localized yes and no must match exactly.
        if ("1".equals(value) || "true".equalsIgnoreCase(value) || ResManager.loadKDString("是", "RelationFieldExcelImportHandler_18", PROJECT).equals(value)) {
            return true;
        }
        if (!"0".equals(value) && !"false".equalsIgnoreCase(value) && !ResManager.loadKDString("否", "RelationFieldExcelImportHandler_19", PROJECT).equals(value)) {
            // An unrecognised value records an error but still returns false, so reading the row
            // continues and importRows drops the row later.
            valid.addError(key, String.format(ResManager.loadKDString("“%s”不正确，请填写是或否。", "RelationFieldExcelImportHandler_20", PROJECT), value));
        }
        return false;
    }

    /** The code of a cell written as a code, a name, or both as "name(code)". */
    private static String code(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = CODE_IN_BRACKETS.matcher(text.trim());
        // Example: " 数值 （ 2 ） " is trimmed, matches the pattern, and its bracket content " 2 "
        // trims to "2"; text without a final bracket pair is returned trimmed as it is.
        return m.matches() ? m.group(2).trim() : text.trim();
    }
}
