package kd.epm.epbs.business.model.enumman.enumimport.bean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.enumman.enumimport.EnumImportTemplateHeader;
import kd.epm.epbs.business.model.impor.ExcelImportContext;
import kd.epm.epbs.common.enums.model.EnumManDataTypeEnum;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/**
 * The values of one enum (epbs_enum_item) as an Excel sheet: what an export writes and an import reads
 * (the sheet's columns come from EnumImportTemplateHeader), and whether an import updates the values
 * whose numbers the enum has.
 */
public class EnumImportContext extends ExcelImportContext {
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String PARENT_NUMBER = "parent.number";
    public static final String ENABLE = "enable";

    private final EpbsModelCache modelCache;
    private final long enumItemId;

    /** The sheet of the enum's values; the page (its cache) the import or export runs from keeps nothing of it. */
    public EnumImportContext(IPageCache pageCache, EpbsModelCache modelCache, long enumItemId) {
        this.modelCache = modelCache;
        this.enumItemId = enumItemId;
    }

    public long getEnumItemId() {
        return enumItemId;
    }

    public String getEnumItemEntity() {
        return modelCache.getMetaDataEntity("epbs_enum_item");
    }

    public String getEnumValueEntity() {
        return modelCache.getMetaDataEntity("epbs_enum_val");
    }

    /** The enum (id, number, name, datatype, model); throws when it has been deleted. */
    public DynamicObject getEnumItem() {
        DynamicObject item = QueryServiceHelper.queryOne(getEnumItemEntity(), "id,number,name,datatype,model",
                new QFilter("id", "=", enumItemId).toArray());
        if (item == null) {
            throw new KDBizException(ResManager.loadKDString("枚举项已经被删除，请刷新。", "EnumImportContext_0", "epm-epbs-business"));
        }
        return item;
    }

    /** Whether the enum's values are text (only text values may have a parent). */
    public boolean isText() {
        return EnumManDataTypeEnum.TXT.getOIndex().equals(getEnumItem().getString("datatype"));
    }

    @Override
    public ImportEntity getTemplateData(boolean forImport) {
        return EnumImportTemplateHeader.get(this).getTemplateData(forImport);
    }
}
