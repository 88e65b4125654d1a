/* Host stand-in plumbing: turns property paths, QFilters and order-by text into SQL with parameters. */
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

/**
 * A path such as "model.number" joins the base-data table of field model; "entryentity.x" joins the entry
 * table. Each distinct path prefix is joined once (LEFT JOIN), the main table being t0.
 */
final class Sql {
    static final class Column {
        final String expr;
        final FieldProp prop;

        Column(String expr, FieldProp prop) {
            this.expr = expr;
            this.prop = prop;
        }
    }

    private final DynamicObjectType root;
    private final Map<String, String[]> joins = new LinkedHashMap<>();
    final List<Object> params = new ArrayList<>();

    Sql(DynamicObjectType root) {
        this.root = root;
        Store.get().ensure(root);
    }

    String from() {
        StringBuilder sb = new StringBuilder(root.getAlias()).append(" t0");
        for (String[] j : joins.values()) {
            sb.append(" LEFT JOIN ").append(j[0]).append(' ').append(j[1]).append(" ON ").append(j[2]);
        }
        return sb.toString();
    }

    Column column(String path) {
        String[] segs = path.trim().split("\\.");
        DynamicObjectType type = root;
        String table = "t0";
        String prefix = "";
        for (int i = 0; i < segs.length; i++) {
            IDataEntityProperty p = type.getProperty(segs[i]);
            if (p == null && i > 0 && type.getProperty("fbasedataid") instanceof BasedataProp && type.getProperty(segs[i]) == null
                    && !"fbasedataid_id".equals(segs[i])) {
                // a field of several records: x.name is the name of each record
                p = type.getProperty("fbasedataid");
                i--;
            }
            if (p == null && i == segs.length - 1 && segs[i].endsWith("_id")
                    && type.getProperty(segs[i].substring(0, segs[i].length() - 3)) instanceof BasedataProp) {
                // x_id is the id of base-data field x
                p = type.getProperty(segs[i].substring(0, segs[i].length() - 3));
            }
            if (p == null) {
                throw new IllegalArgumentException("no field " + path + " in " + root.getName());
            }
            if (i == segs.length - 1) {
                if (!(p instanceof FieldProp)) {
                    throw new IllegalArgumentException(path + " is not a field of " + root.getName());
                }
                return new Column(table + "." + ((FieldProp) p).getAlias(), (FieldProp) p);
            }
            prefix = prefix + "." + segs[i];
            String[] join = joins.get(prefix);
            if (p instanceof BasedataProp) {
                DynamicObjectType next = ((BasedataProp) p).getComplexType();
                Store.get().ensure(next);
                if (join == null) {
                    join = new String[]{next.getAlias(), "t" + (joins.size() + 1), null};
                    join[2] = join[1] + "." + Store.pk(next) + " = " + table + "." + ((BasedataProp) p).getAlias();
                    joins.put(prefix, join);
                }
                type = next;
            } else if (p instanceof EntryProp) {
                DynamicObjectType next = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                if (join == null) {
                    join = new String[]{next.getAlias(), "t" + (joins.size() + 1), null};
                    join[2] = join[1] + ".fid = " + table + ".fid";
                    joins.put(prefix, join);
                }
                type = next;
            } else {
                throw new IllegalArgumentException(path + ": " + segs[i] + " has no fields");
            }
            table = join[1];
        }
        throw new IllegalArgumentException(path);
    }

    String where(QFilter[] filters) {
        List<String> parts = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    parts.add(condition(f));
                }
            }
        }
        return parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts);
    }

    /** A filter and its nests, joined in the order they were added: a.or(b).and(c) is ((a OR b) AND c). */
    private String condition(QFilter f) {
        String sql = "(" + single(f) + ")";
        for (Object[] nest : f.getNests()) {
            sql = "(" + sql + " " + nest[0] + " " + condition((QFilter) nest[1]) + ")";
        }
        return sql;
    }

    private String single(QFilter f) {
        String property = f.getProperty();
        if ("1".equals(property) && "=".equals(f.getCP())) {
            return "1 = " + (f.getValue() == null ? "1" : f.getValue());
        }
        Column c = column(property);
        String cp = f.getCP().trim().toLowerCase();
        Object v = f.getValue() instanceof kd.bos.orm.query.QEmptyValue ? null : f.getValue();
        switch (cp) {
            case "is null":
                return c.expr + " IS NULL";
            case "is not null":
                return c.expr + " IS NOT NULL";
            case "in":
            case "not in": {
                Collection<?> values = values(v);
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                for (Object o : values) {
                    params.add(db(c.prop, o));
                }
                return c.expr + ("in".equals(cp) ? " IN (" : " NOT IN (") + "?, ".repeat(values.size() - 1) + "?)";
            }
            // A value with no % sign is wrapped as %value% in this stub, so "abc" matches any text
            // that contains abc. The platform's QFilter like passes the value as given, which is
            // why callers there add the % signs themselves.
            case "like":
            case "not like":
            case "ftlike":
                params.add(v == null ? null : v.toString().contains("%") ? v.toString() : "%" + v + "%");
                return c.expr + ("not like".equals(cp) ? " NOT LIKE ?" : " LIKE ?");
            case "=":
            case "!=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=":
                if (v == null) {
                    return c.expr + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                }
                params.add(db(c.prop, v));
                return c.expr + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
            default:
                throw new IllegalArgumentException("compare type " + cp + " is not served");
        }
    }

    private static Collection<?> values(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            return List.of((Object[]) v);
        }
        if (v instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) v) {
                list.add(l);
            }
            return list;
        }
        return v == null ? List.of() : List.of(v);
    }

    private static Object db(FieldProp p, Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (p == null || p instanceof BasedataProp || v == null) {
            return v;
        }
        if ("multilang".equals(p.getKind()) || "text".equals(p.getKind()) || "combo".equals(p.getKind())) {
            return v.toString();
        }
        if (v instanceof Date || "boolean".equals(p.getKind())) {
            return p.toDb(p.convert(v));
        }
        return v;
    }

    /** Value of a selected column as a query gives it: ids for base data, plain text for multilingual text. */
    static Object plain(FieldProp p, Object v) {
        if (p instanceof BasedataProp) {
            return v == null ? ((BasedataProp) p).emptyKey() : v;
        }
        if ("multilang".equals(p.getKind())) {
            return v;
        }
        return p.fromDb(v);
    }

    String orderBy(String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        for (String o : orderBy.split(",")) {
            String[] w = o.trim().split("\\s+");
            parts.add(column(w[0]).expr + (w.length > 1 ? " " + w[1] : ""));
        }
        return " ORDER BY " + String.join(", ", parts);
    }
}
