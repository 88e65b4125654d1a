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
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Writes records of an entity as a KSQL script (a delete and an insert per record on the entity's
 * table) that brings them into another database, and gives the script's address.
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
        List<FieldProp> fields = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof FieldProp && !((FieldProp) p).isDbIgnore()) {
                fields.add((FieldProp) p);
            }
        }
        StringBuilder sql = new StringBuilder();
        for (DynamicObject row : BusinessDataServiceHelper.load(entityNumber, "", filters)) {
            List<String> columns = new ArrayList<>();
            List<String> values = new ArrayList<>();
            for (FieldProp f : fields) {
                columns.add(f.getAlias());
                Object v = f.toDb(row.get(f.getName()));
                values.add(v == null ? "NULL" : v instanceof Number ? v.toString() : "'" + v.toString().replace("'", "''") + "'");
            }
            sql.append("DELETE FROM ").append(type.getAlias()).append(" WHERE fid = ").append(row.getPkValue()).append(";\n");
            sql.append("INSERT INTO ").append(type.getAlias()).append(" (").append(String.join(", ", columns))
                    .append(") VALUES (").append(String.join(", ", values)).append(");\n");
        }
        try {
            Path file = Files.createTempFile(entityNumber + "_", ".ksql");
            Files.write(file, sql.toString().getBytes(StandardCharsets.UTF_8));
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
