package kd.epm.epbs.business.model.enumman.enumimport;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.model.enumman.enumimport.bean.EnumImportContext;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;

/**
 * The columns of an enum's value sheet: number, value (name), parent number (text enums only) and
 * status, which an import reads; an export adds the enum, the modifier and the modification time after
 * them, so an exported sheet can be imported again.
 */
public class EnumImportTemplateHeader {
    private static final String PROJECT = "epm-epbs-business";

    private final EnumImportContext context;

    private EnumImportTemplateHeader(EnumImportContext context) {
        this.context = context;
    }

    public static EnumImportTemplateHeader get(EnumImportContext context) {
        return new EnumImportTemplateHeader(context);
    }

    /** The sheet's layout: for an import the columns read, for an export all. */
    public ImportEntity getTemplateData(boolean forImport) {
        DynamicObject item = context.getEnumItem();
        ImportEntity entity = new ImportEntity(String.format(ResManager.loadKDString("%s枚举值", "EnumImportTemplateHeader_0", PROJECT),
                item.getString("name")));
        entity.addHeader(EnumImportContext.NUMBER, ResManager.loadKDString("编码*", "EnumImportTemplateHeader_1", PROJECT));
        entity.addHeader(EnumImportContext.NAME, ResManager.loadKDString("枚举值*", "EnumImportTemplateHeader_2", PROJECT));
        if (context.isText()) {
            entity.addHeader(EnumImportContext.PARENT_NUMBER, ResManager.loadKDString("上级编码", "EnumImportTemplateHeader_3", PROJECT));
        }
        entity.addHeader(EnumImportContext.ENABLE, ResManager.loadKDString("状态", "EnumImportTemplateHeader_4", PROJECT));
        if (!forImport) {
            entity.addHeader("enumitemid.name", ResManager.loadKDString("枚举项", "EnumImportTemplateHeader_5", PROJECT));
            entity.addHeader("modifier.name", ResManager.loadKDString("修改人", "EnumImportTemplateHeader_6", PROJECT));
            entity.addHeader("modifytime", ResManager.loadKDString("修改时间", "EnumImportTemplateHeader_7", PROJECT));
        }
        return entity;
    }
}
