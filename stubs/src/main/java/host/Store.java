/* Host stand-in plumbing: the store, an in-memory H2 database reached through JDBC. */
package host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

/**
 * Each entity is a table (its metadata's table, default t_ + id), each field a column f + name (f + name +
 * id for base data), entry entities child tables keyed by fid and fentryid. Tables are created when an
 * entity is first used. Filters and select lists become SQL with parameters (see Sql).
 */
public final class Store {
    private static Store instance;

    private final Connection conn;
    private final Map<String, DynamicObjectType> tables = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(1_000_000L);

    private Store() {
        try {
            conn = DriverManager.getConnection("jdbc:h2:mem:epbs" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized Store get() {
        if (instance == null) {
            instance = new Store();
        }
        return instance;
    }

    /** Starts over with an empty store. */
    public static synchronized void reset() {
        if (instance != null) {
            try {
                instance.conn.close();
            } catch (SQLException ignored) {
                // closing an in-memory database
            }
        }
        instance = null;
    }

    public Connection connection() {
        return conn;
    }

    public long newId() {
        return ids.incrementAndGet();
    }

    // ---------------------------------------------------------------- tables

    public void ensure(DynamicObjectType type) {
        // entries of several entities share a name ("entryentity"): a table is known by its entity and alias
        String key = type.getName() + " " + type.getAlias();
        if (type.getAlias() == null || tables.containsKey(key)) {
            return;
        }
        tables.put(key, type);
        boolean entry = !(type instanceof MainEntityType);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(type.getAlias()).append(" (");
        if (!entry && Meta.get(type.getName()) != null && Meta.get(type.getName()).json.getString("of") != null) {
            // an entity over the table of another entity's entry: that entity makes the table
            ensure(Meta.require(Meta.get(type.getName()).json.getString("of")).entityType());
            return;
        }
        sql.append(entry ? "fentryid BIGINT PRIMARY KEY, fid BIGINT" : pk(type) + " " + ((FieldProp) type.getProperty("id")).getSqlType() + " PRIMARY KEY");
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof FieldProp && !((FieldProp) p).isDbIgnore() && !"id".equals(p.getName())) {
                sql.append(", ").append(((FieldProp) p).getAlias()).append(' ').append(((FieldProp) p).getSqlType());
            }
        }
        execute(sql.append(')').toString(), List.of());
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                ensure(((EntryProp) p).getDynamicCollectionItemPropertyType());
            }
        }
    }

    /** The key column of a main entity's table (fid, or the column its metadata names). */
    static String pk(DynamicObjectType type) {
        return ((FieldProp) type.getProperty("id")).getAlias();
    }

    // ---------------------------------------------------------------- plain SQL

    public int execute(String sql, List<?> params) {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
    }

    /** Rows of a query as column label (lower case) to value. */
    public List<Map<String, Object>> rows(String sql, List<?> params) {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
    }

    private static void bind(PreparedStatement ps, List<?> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
    }

    // ---------------------------------------------------------------- records

    /** Inserts or updates a record with its entry rows; a record without id gets a new one. */
    public void save(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        ensure(type);
        Object id = obj.getPkValue();
        if (id == null || id instanceof Number && ((Number) id).longValue() == 0L) {
            obj.set("id", newId());
            id = obj.getPkValue();
        }
        Map<String, Object> cols = new LinkedHashMap<>();
        List<EntryProp> entries = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof FieldProp && !((FieldProp) p).isDbIgnore() && !"id".equals(p.getName())) {
                cols.put(((FieldProp) p).getAlias(), ((FieldProp) p).toDb(obj.get(p.getName())));
            } else if (p instanceof EntryProp) {
                entries.add((EntryProp) p);
            }
        }
        write(type.getAlias(), pk(type), id, cols);
        for (EntryProp e : entries) {
            DynamicObjectType et = e.getDynamicCollectionItemPropertyType();
            if (et.getAlias() == null) {
                continue;
            }
            execute("DELETE FROM " + et.getAlias() + " WHERE fid = ?", List.of(id));
            int seq = 0;
            for (DynamicObject row : obj.getDynamicObjectCollection(e.getName())) {
                if (row.getLong("id") == 0L) {
                    row.set("id", newId());
                }
                row.set("seq", ++seq);
                Map<String, Object> ecols = new LinkedHashMap<>();
                ecols.put("fid", id);
                for (IDataEntityProperty p : et.getProperties()) {
                    if (p instanceof FieldProp && !((FieldProp) p).isDbIgnore() && !"id".equals(p.getName())) {
                        ecols.put(((FieldProp) p).getAlias(), ((FieldProp) p).toDb(row.get(p.getName())));
                    }
                }
                write(et.getAlias(), "fentryid", row.getLong("id"), ecols);
            }
        }
    }

    private void write(String table, String pk, Object id, Map<String, Object> cols) {
        execute("DELETE FROM " + table + " WHERE " + pk + " = ?", List.of(id));
        List<Object> params = new ArrayList<>();
        params.add(id);
        params.addAll(cols.values());
        execute("INSERT INTO " + table + " (" + pk + (cols.isEmpty() ? "" : ", " + String.join(", ", cols.keySet()))
                + ") VALUES (?" + ", ?".repeat(cols.size()) + ")", params);
    }

    /** Writes a row given as field name to value (base data as ids, entries as lists of rows), as the data step reads it. */
    public void insert(String entity, Map<String, Object> values) {
        MainEntityType type = Meta.require(entity).entityType();
        ensure(type);
        Object id = ((FieldProp) type.getProperty("id")).convert(values.get("id") == null ? newId() : values.get("id"));
        write(type.getAlias(), pk(type), id, columns(type, values, entity));
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && values.get(p.getName()) != null && ((EntryProp) p).getDynamicCollectionItemPropertyType().getAlias() != null) {
                DynamicObjectType et = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                int seq = 0;
                for (Object r : (Collection<?>) values.get(p.getName())) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> row = new LinkedHashMap<>((Map<String, Object>) r);
                    long eid = row.get("id") == null ? newId() : Long.parseLong(row.remove("id").toString());
                    row.putIfAbsent("seq", ++seq);
                    Map<String, Object> cols = new LinkedHashMap<>();
                    cols.put("fid", id);
                    cols.putAll(columns(et, row, entity + "." + p.getName()));
                    write(et.getAlias(), "fentryid", eid, cols);
                }
            }
        }
    }

    /** Every column of the type: its default, or the value given. */
    private static Map<String, Object> columns(DynamicObjectType type, Map<String, Object> values, String where) {
        Map<String, Object> cols = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof FieldProp && !((FieldProp) p).isDbIgnore() && !"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                FieldProp f = (FieldProp) p;
                cols.put(f.getAlias(), f.toDb(f.getDefaultValue()));
            }
        }
        values.forEach((k, v) -> {
            IDataEntityProperty p = type.getProperty(k);
            if (p == null) {
                throw new IllegalArgumentException(k + " is not a field of " + where);
            }
            if (p instanceof FieldProp && !"id".equals(k)) {
                FieldProp f = (FieldProp) p;
                cols.put(f.getAlias(), f instanceof kd.bos.entity.property.BasedataProp ? v : f.toDb(f.convert(v)));
            }
        });
        return cols;
    }

    public DynamicObject loadOne(String entity, Object id) {
        List<DynamicObject> list = load(entity, new QFilter[]{new QFilter("id", "=", id)}, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Whole records (with entry rows and base data loaded) that match the filters. */
    public List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        MainEntityType type = Meta.require(entity).entityType();
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : primaryKeys(entity, filters, orderBy, -1)) {
            List<Map<String, Object>> rows = rows("SELECT * FROM " + type.getAlias() + " WHERE " + pk(type) + " = ?", List.of(id));
            if (rows.isEmpty()) {
                continue;
            }
            DynamicObject obj = new DynamicObject(type);
            fill(obj, type, rows.get(0));
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getAlias() != null) {
                    DynamicObjectType et = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                    DynamicObjectCollection coll = obj.getDynamicObjectCollection(p.getName());
                    for (Map<String, Object> r : rows("SELECT * FROM " + et.getAlias() + " WHERE fid = ? ORDER BY fseq", List.of(id))) {
                        fill(coll.addNew(), et, r);
                    }
                }
            }
            result.add(obj);
        }
        return result;
    }

    private static void fill(DynamicObject obj, DynamicObjectType type, Map<String, Object> row) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof FieldProp && !((FieldProp) p).isDbIgnore() && !(p instanceof kd.bos.entity.property.ItemClassProp)) {
                obj.set(p.getName(), ((FieldProp) p).fromDb(row.get(((FieldProp) p).getAlias().toLowerCase())));
            }
        }
        // a reference of several entities is read once the field naming its entity is
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof kd.bos.entity.property.ItemClassProp) {
                obj.set(p.getName(), row.get(((FieldProp) p).getAlias().toLowerCase()));
            }
        }
    }

    public List<Object> primaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : query(entity, "id", filters, orderBy, top)) {
            if (!ids.contains(row.get("id"))) {
                ids.add(row.get("id"));
            }
        }
        return ids;
    }

    /** Plain rows of the selected fields ("a, b.c, d as e", a text 'x' as e); base-data fields give their ids. */
    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = Meta.require(entity).entityType();
        Sql sql = new Sql(type);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<String> cols = new ArrayList<>();
        List<FieldProp> props = new ArrayList<>();
        List<Object> literals = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            String field = f.trim();
            if (field.isEmpty()) {
                continue;
            }
            String alias = field;
            String[] parts = field.split("(?i)\\s+as\\s+");
            if (parts.length == 2) {
                field = parts[0].trim();
                alias = parts[1].trim();
            }
            if (field.length() > 1 && field.startsWith("'") && field.endsWith("'")) {
                // a text given as it is (' ' as a column the caller fills)
                literals.add(field.substring(1, field.length() - 1));
                cols.add("CAST(? AS VARCHAR) AS \"c" + cols.size() + "\"");
                props.add(null);
                rowType.addProperty(new DynamicSimpleProperty(alias));
                continue;
            }
            // count(1) counts the rows that match
            Sql.Column c = field.matches("(?i)count\\(1\\)") ? null : sql.column(field);
            cols.add((c == null ? "COUNT(1)" : c.expr) + " AS \"c" + cols.size() + "\"");
            props.add(c == null ? null : c.prop);
            rowType.addProperty(new DynamicSimpleProperty(alias));
        }
        String where = sql.where(filters);
        String order = sql.orderBy(orderBy);
        String text = "SELECT " + String.join(", ", cols) + " FROM " + sql.from() + where + order + (top > 0 ? " LIMIT " + top : "");
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        List<Object> params = new ArrayList<>(literals);
        params.addAll(sql.params);
        for (Map<String, Object> r : rows(text, params)) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < cols.size(); i++) {
                Object v = r.get("c" + i);
                FieldProp p = props.get(i);
                row.set(rowType.getProperties().get(i).getName(), p == null ? v : Sql.plain(p, v));
            }
            result.add(row);
        }
        return result;
    }

    public boolean exists(String entity, QFilter[] filters) {
        return !query(entity, "id", filters, null, 1).isEmpty();
    }

    public int delete(String entity, Collection<?> ids) {
        MainEntityType type = Meta.require(entity).entityType();
        ensure(type);
        int n = 0;
        for (Object id : ids) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getAlias() != null) {
                    execute("DELETE FROM " + ((EntryProp) p).getDynamicCollectionItemPropertyType().getAlias() + " WHERE fid = ?", List.of(id));
                }
            }
            n += execute("DELETE FROM " + type.getAlias() + " WHERE " + pk(type) + " = ?", List.of(id));
        }
        return n;
    }

    /** The name of an entity whose stored rows (or entry rows) refer to this record; null when none does. */
    public String referencedBy(String entity, Object id) {
        for (DynamicObjectType t : new ArrayList<>(tables.values())) {
            for (IDataEntityProperty p : t.getProperties()) {
                if (p instanceof kd.bos.entity.property.BasedataProp && entity.equals(((kd.bos.entity.property.BasedataProp) p).getBaseEntityId())
                        && !rows("SELECT 1 FROM " + t.getAlias() + " WHERE " + ((FieldProp) p).getAlias() + " = ? LIMIT 1", List.of(id)).isEmpty()) {
                    DynamicObjectType owner = t instanceof MainEntityType ? t : null;
                    for (DynamicObjectType m : tables.values()) {
                        if (owner == null && m instanceof MainEntityType && m.getProperties().stream().anyMatch(
                                q -> q instanceof EntryProp && ((EntryProp) q).getDynamicCollectionItemPropertyType() == t)) {
                            owner = m;
                        }
                    }
                    return owner instanceof MainEntityType ? ((MainEntityType) owner).getDisplayName().getLocaleValue() : t.getName();
                }
            }
        }
        return null;
    }
}
