package kd.epm.epbs.business.multilingual;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Writes records of an entity as a KSQL script (a delete and an insert per record on the entity's
 * table, and the same for the rows of its entries in theirs) that brings them into another database,
 * and gives the script's address.
 */
public class MetadataKsqlBuilder {
    private final String entityNumber;
    private QFilter[] filters;

    public MetadataKsqlBuilder(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public MetadataKsqlBuilder setFilter(QFilter[] filters) {
        this.filters = filters;
        return this;
    }

    public String genKsqlDownloadUrl() {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);
        StringBuilder sql = new StringBuilder();
        for (DynamicObject row : BusinessDataServiceHelper.load(entityNumber, "", filters)) {
            sql.append("DELETE FROM ").append(type.getAlias()).append(" WHERE fid = ").append(row.getPkValue()).append(";\n");
            insert(sql, type.getAlias(), type, row, null);
            // the rows of its entries, in their own tables by the record's id
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getAlias() != null) {
                    String table = ((EntryProp) p).getDynamicCollectionItemPropertyType().getAlias();
                    sql.append("DELETE FROM ").append(table).append(" WHERE fid = ").append(row.getPkValue()).append(";\n");
                    for (DynamicObject entryRow : row.getDynamicObjectCollection(p.getName())) {
                        insert(sql, table, ((EntryProp) p).getDynamicCollectionItemPropertyType(), entryRow, row.getPkValue());
                    }
                }
            }
        }
        try {
            Path file = Files.createTempFile(entityNumber + "_", ".ksql");
            Files.write(file, sql.toString().getBytes(StandardCharsets.UTF_8));
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
    /** An insert of the record's stored fields (an entry row's with the id of its record first). */
    private static void insert(StringBuilder sql, String table, DynamicObjectType type, DynamicObject row, Object parentId) {
        List<String> columns = new ArrayList<>();
        List<String> values = new ArrayList<>();
        if (parentId != null) {
            columns.add("fid");
            values.add(parentId.toString());
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof FieldProp && !((FieldProp) p).isDbIgnore()) {
                FieldProp f = (FieldProp) p;
                columns.add(f.getAlias());
                Object v = f.toDb(row.get(f.getName()));
                values.add(v == null ? "NULL" : v instanceof Number ? v.toString() : "'" + v.toString().replace("'", "''") + "'");
            }
        }
        sql.append("INSERT INTO ").append(table).append(" (").append(String.join(", ", columns))
                .append(") VALUES (").append(String.join(", ", values)).append(");\n");
    }
}
