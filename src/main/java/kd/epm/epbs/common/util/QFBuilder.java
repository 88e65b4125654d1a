package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.orm.query.QFilter;

/**
 * Collects filters that all must hold.
 */
public class QFBuilder {
    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public QFBuilder add(String property, String cp, Object value) {
        return add(new QFilter(property, cp, value));
    }

    public QFBuilder add(java.util.Collection<QFilter> list) {
        list.forEach(this::add);
        return this;
    }

    /** Joins a condition with "or" to what the builder holds (the first condition starts it). */
    public QFBuilder or(String property, String cp, Object value) {
        QFilter f = new QFilter(property, cp, value);
        if (filters.isEmpty()) {
            filters.add(f);
        } else {
            QFilter all = toFilter();
            filters.clear();
            filters.add(all.or(f));
        }
        return this;
    }

    /** All conditions joined with "and"; an empty builder gives a condition that always holds. */
    public QFilter toFilter() {
        if (filters.size() == 1) {
            return filters.get(0);
        }
        QFilter all = new QFilter("1", "=", 1);
        filters.forEach(all::and);
        return all;
    }

    public List<QFilter> toList() {
        return new ArrayList<>(filters);
    }

    public QFBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    public QFBuilder and(String property, String cp, Object value) {
        return add(property, cp, value);
    }

    /** The conditions held (the list itself). */
    public List<QFilter> getFilters() {
        return filters;
    }

    /** Visits a condition and every condition nested in it. */
    public static void iterator(QFilter filter, Consumer<QFilter> visit) {
        if (filter == null) {
            return;
        }
        visit.accept(filter);
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            visit.accept(nest.getFilter());
        }
    }

    /** One condition per item, joined with "or"; null when there are no items (adding it then adds nothing). */
    public static <T> QFilter iterator2AllOr(Collection<T> items, Function<T, QFilter> toFilter) {
        QFilter all = null;
        for (T item : items) {
            QFilter f = toFilter.apply(item);
            if (f != null) {
                all = all == null ? f : all.or(f);
            }
        }
        return all;
    }
}
