package paradise.collections;

import java.util.AbstractList;
import java.util.List;

import com.sun.javafx.collections.ChangeHelper;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

/**
 * A change that maps the values of another change.
 *
 * @param <E> the element type of the original change
 * @param <F> the target element type of this change
 */
public final class MappedChange<E, F> extends ListChangeListener.Change<F> {

    private final Mapper<E, F> mapper;
    private final ListChangeListener.Change<? extends E> source;
    private List<F> removedCache;

    /**
     * A convenient identity mapper that returns the objects without changing them.
     */
    public final static Mapper identityMapper = new Mapper() {
        @Override public Object map(Object original) { return original; }
    };

    /**
     * A mapper function that converts a given object from an original type to a
     * new type
     *
     * @param <E> the element type of the original change
     * @param <F> the target element type of this change
     */
    public interface Mapper<E, F> {
        /**
         * Maps an original object into the target type
         * @param original the element of the original change
         * @return the mapped element
         */
        F map(E original);
    }

    /**
     * Creates a new {@code MappedChange}.
     *
     * @param source the parent change that created this change
     * @param mapper the function that converts {@code E} into {@code F}
     * @param observableList the list on which the change occured
     */
    public MappedChange(ListChangeListener.Change<? extends E> source, Mapper<E, F> mapper, ObservableList<F> observableList) {
        // Holds no cursor of its own: next and reset move the source, so both changes advance
        // together.
        super(observableList);
        this.source = source;
        this.mapper = mapper;
    }

    @Override public boolean next() { return source.next();
    }


    @Override public void reset() { source.reset(); }

    @Override public int getFrom() { return source.getFrom(); }

    @Override public int getTo() { return source.getTo(); }

    @Override public List<F> getRemoved() {
        // Built once as a lazy view. Each get maps the source's current removed element again, so
        // it follows the source's position and nothing is copied.
        if (removedCache == null) {
            removedCache = new AbstractList<F>() {
                @Override public F get(int i) { return mapper.map(source.getRemoved().get(i)); }
                @Override public int size() { return source.getRemovedSize(); }
            };
        }
        return removedCache;
    }

    /**
     * Always empty; per-index values come from getPermutation(int), which delegates to the source.
     */
    @Override protected int[] getPermutation() {
        return new int[0];
    }

    @Override public boolean wasPermutated() { return source.wasPermutated(); }

    @Override public boolean wasUpdated() {
        return source.wasUpdated();
    }

    @Override public int getPermutation(int i) { return source.getPermutation(i); }

    @Override public String toString() {
        // c counts the changes left from the current position, s counts them all.
        int c = 0, s = 0, i = 0;
        while (next()) c++;
        reset();
        while (next()) s++;
        reset();

        StringBuilder sb = new StringBuilder();
        sb.append("{ ");
        while (next()) {
            if (this.wasPermutated()) {
                sb.append(ChangeHelper.permChangeToString(getPermutation()));
            } else if (wasUpdated()) {
                sb.append(ChangeHelper.updateChangeToString(getFrom(), getTo()));
            } else {
                sb.append(ChangeHelper.addRemoveChangeToString(getFrom(), getTo(), getList(), getRemoved()));
            }
            if (++i < s) sb.append(", ");
        }
        sb.append(" }");
        reset();
        // restore position
        int p = s - c;
        while (p-- > 0) { next(); }
        return sb.toString();
    }
}
