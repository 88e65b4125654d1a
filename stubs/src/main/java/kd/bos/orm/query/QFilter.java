/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

/** A condition on an entity property (dotted paths reach base data and entries), joined with and/or. */
public class QFilter implements Serializable {
    private String property;
    private String cp;
    private Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"AND", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"OR", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The nested filters as (AND|OR, QFilter) pairs, in the order they were added. */
    public List<Object[]> getNests() {
        return nests;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    /** A nested filter and how it joins (AND, OR). */
    public static class QFilterNest implements Serializable {
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    /** The nested filters; with deep, also the filters nested in them. */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> list = new ArrayList<>();
        for (Object[] n : nests) {
            QFilter f = (QFilter) n[1];
            list.add(new QFilterNest((String) n[0], f));
            if (deep) {
                list.addAll(f.getNests(true));
            }
        }
        return list;
    }

    public String toSerializedString() {
        return Base64.getEncoder().encodeToString(SerializationUtils.serialize(this));
    }

    public static QFilter fromSerializedString(String s) {
        return SerializationUtils.deserialize(Base64.getDecoder().decode(s));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + property + " " + cp + (value == null ? "" : " " + value));
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(' ').append(n[1]);
        }
        return sb.append(')').toString();
    }
}
