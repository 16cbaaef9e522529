package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * A filter condition of the ORM: property path, comparison operator and value, with nested
 * filters joined by "or" (applied left to right). Equal filters have equal string forms,
 * equals and hashCode, so arrays of them can key caches.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Operator of {@link #notExists(String)}. */
    public static final String NOT_EXISTS = "not exists";

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        // A null property stays null. Others lose surrounding spaces, so " id " equals "id".
        this.property = property == null ? null : property.trim();
        // A null operator means "=". Lowercasing with Locale.ENGLISH and collapsing runs of spaces
        // lets "NOT  EXISTS" match NOT_EXISTS under any default locale.
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ENGLISH).replaceAll("\\s+", " ");
        this.value = value;
    }

    /** Matches rows where the object holding the property (an entry row, a reference) is absent. */
    public static QFilter notExists(String property) {
        return new QFilter(property, NOT_EXISTS, null);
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

    public QFilter or(QFilter filter) {
        if (filter != null) {
            // A null filter is ignored. Nests keep call order, and this filter is returned so
            // calls chain.
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    /** The nested filters; with recursive=true also the nests of the nested filters. */
    public List<QFilterNest> getNests(boolean recursive) {
        // The result is a copy, so changing it leaves the filter alone. With recursive=true,
        // direct nests come first, then each nest's own nests.
        List<QFilterNest> result = new ArrayList<>(nests);
        if (recursive) {
            for (QFilterNest nest : nests) {
                result.addAll(nest.getFilter().getNests(true));
            }
        }
        return result;
    }

    /** Property paths used by this filter and its nested filters. */
    public List<String> getProperties() {
        List<String> result = new ArrayList<>();
        if (property != null && !property.isEmpty()) {
            result.add(property);
        }
        for (QFilterNest nest : nests) {
            result.addAll(nest.getFilter().getProperties());
        }
        return result;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The value in a comparable form: arrays and collections become lists. */
    private static Object valueKey(Object v) {
        // Reflection also covers primitive arrays: int[]{1, 2} becomes [1, 2], which equals the
        // key of List.of(1, 2).
        if (v != null && v.getClass().isArray()) {
            int n = Array.getLength(v);
            List<Object> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                list.add(valueKey(Array.get(v, i)));
            }
            return list;
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                list.add(valueKey(o));
            }
            return list;
        }
        return v;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof QFilter)) {
            return false;
        }
        QFilter o = (QFilter) obj;
        // Values compare by content through valueKey, not by array identity. Nest order matters.
        return Objects.equals(property, o.property) && Objects.equals(cp, o.cp)
                && Objects.equals(valueKey(value), valueKey(o.value)) && nests.equals(o.nests);
    }

    @Override
    public int hashCode() {
        // This uses the same valueKey as equals, so equal filters hash alike.
        return Objects.hash(property, cp, valueKey(value), nests);
    }

    @Override
    public String toString() {
        Object v = valueKey(value);
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp);
        // Only "not exists" with a null value leaves the value out. Other null values print as
        // null.
        if (v != null || !NOT_EXISTS.equals(cp)) {
            sb.append(' ').append(v instanceof String ? "'" + v + "'" : String.valueOf(v));
        }
        for (QFilterNest nest : nests) {
            // Each nest wraps all text built so far: a = 1, or b = 2, or c = 3 gives ((a = 1) or
            // (b = 2)) or (c = 3).
            sb.insert(0, '(').append(") ").append(nest.getOp()).append(" (").append(nest.getFilter()).append(')');
        }
        return sb.toString();
    }

    /** A filter nested with "or". */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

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

        @Override
        public boolean equals(Object obj) {
            return obj instanceof QFilterNest && op.equals(((QFilterNest) obj).op)
                    && filter.equals(((QFilterNest) obj).filter);
        }

        @Override
        public int hashCode() {
            return op.hashCode() * 31 + filter.hashCode();
        }
    }
}
