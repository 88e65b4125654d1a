package kd.epm.epbs.common.fileImport.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The layout of an import or export sheet: its name and its columns by index ("0", "1", ...).
 */
public class ImportEntity implements Serializable {
    private final String templateName;
    private final Map<String, Header> sheetHeaderMap = new LinkedHashMap<>();

    public ImportEntity(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateName() {
        return templateName;
    }

    public Map<String, Header> getSheetHeaderMap() {
        return sheetHeaderMap;
    }

    /** Adds a column after the others. */
    public ImportEntity addHeader(String fieldKey, String caption) {
        sheetHeaderMap.put(String.valueOf(sheetHeaderMap.size()), new Header(fieldKey, caption));
        return this;
    }
}
