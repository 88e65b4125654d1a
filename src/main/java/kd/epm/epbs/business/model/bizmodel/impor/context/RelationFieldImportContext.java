package kd.epm.epbs.business.model.bizmodel.impor.context;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.model.impor.ExcelImportContext;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/**
 * The fields of a data model as an Excel sheet: the columns an import reads, the fields the model has
 * already (by number: isenable, type, datatype, ismetric), whether the model is multidimensional, and
 * whether an import updates the fields it has (else refuses them). After an import its data list holds
 * the fields read, each as the editor takes a field (dimnumber, dimname, type, dimension, ...).
 */
public class RelationFieldImportContext extends ExcelImportContext {
    private static final String PROJECT = "epm-epbs-business";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String TYPE = "type";
    public static final String DIMENSION = "dimension.number";
    public static final String VIEW = "dimview.number";
    public static final String DATATYPE = "datatype";
    public static final String FIELDSIZE = "fieldsize";
    public static final String ENUM = "enum.number";
    public static final String MUSTINPUT = "ismustinput";
    public static final String METRIC = "ismetric";

    private final EpbsModelCache modelCache;
    private Map<String, Map<String, Object>> oldFieldMap = new LinkedHashMap<>();
    private boolean useMultiCube;

    public RelationFieldImportContext(EpbsModelCache modelCache) {
        this.modelCache = modelCache;
    }

    public EpbsModelCache getModelCache() {
        return modelCache;
    }

    public long getModelId() {
        return modelCache.getModel() == null ? 0L : modelCache.getModel().getId();
    }

    /** The fields the model has, by number. */
    public Map<String, Map<String, Object>> getOldFieldMap() {
        return oldFieldMap;
    }

    public void setOldFieldMap(Map<String, Map<String, Object>> oldFieldMap) {
        this.oldFieldMap = oldFieldMap == null ? new LinkedHashMap<>() : oldFieldMap;
    }

    public boolean isUseMultiCube() {
        return useMultiCube;
    }

    public void setUseMultiCube(Boolean useMultiCube) {
        this.useMultiCube = Boolean.TRUE.equals(useMultiCube);
    }

    @Override
    public ImportEntity getTemplateData(boolean forImport) {
        ImportEntity entity = new ImportEntity(ResManager.loadKDString("模型字段", "RelationFieldImportContext_0", PROJECT));
        entity.addHeader(NUMBER, ResManager.loadKDString("编码*", "RelationFieldImportContext_1", PROJECT));
        entity.addHeader(NAME, ResManager.loadKDString("名称*", "RelationFieldImportContext_2", PROJECT));
        entity.addHeader(DESCRIPTION, ResManager.loadKDString("描述", "RelationFieldImportContext_3", PROJECT));
        entity.addHeader(TYPE, ResManager.loadKDString("字段类型*（维度(1)、普通字段(0)）", "RelationFieldImportContext_4", PROJECT));
        entity.addHeader(DIMENSION, ResManager.loadKDString("维度编码", "RelationFieldImportContext_5", PROJECT));
        entity.addHeader(VIEW, ResManager.loadKDString("维度视图编码（多个以逗号分隔）", "RelationFieldImportContext_6", PROJECT));
        entity.addHeader(DATATYPE, ResManager.loadKDString("数据类型（文本(1)、数值(2)、枚举(3)）", "RelationFieldImportContext_7", PROJECT));
        entity.addHeader(FIELDSIZE, ResManager.loadKDString("长度", "RelationFieldImportContext_8", PROJECT));
        entity.addHeader(ENUM, ResManager.loadKDString("枚举编码", "RelationFieldImportContext_9", PROJECT));
        entity.addHeader(MUSTINPUT, ResManager.loadKDString("必录（是、否）", "RelationFieldImportContext_10", PROJECT));
        entity.addHeader(METRIC, ResManager.loadKDString("度量（是、否）", "RelationFieldImportContext_11", PROJECT));
        return entity;
    }
}
