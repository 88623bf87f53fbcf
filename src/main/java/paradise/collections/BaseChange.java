package paradise.collections;

import java.util.Collections;
import java.util.List;

import com.sun.javafx.collections.ChangeHelper;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

/**
 * A change record for a generic list given the properties getFrom and getTo; it checks that
 * next() was called before the change is inspected.
 *
 * @param <E> the list' element type.
 */
public abstract class BaseChange<E> extends ListChangeListener.Change<E> {
    private final int from;
    private final int to;
    /**
     * True until next() is called; while it stays true, the getters throw.
     */
    private boolean pending = true;

    /**
     * Creates a base change object
     *
     * @param from the from value
     * @param to the to value
     * @param observableList the list on which the change occured
     */
    protected BaseChange(int from, int to, ObservableList<E> observableList) {
        super(observableList);
        this.from = from;
        this.to = to;
    }

    @Override public int getFrom() {
        checkState();
        return from;
    }

    @Override public int getTo() {
        checkState();
        return to;
    }

    /**
     * A base change never permutes, so the array is always empty.
     */
    @Override protected int[] getPermutation() {
        checkState();
        return new int[0];
    }

    /**
     * Holds exactly one step. The first next() returns true, later calls return false until
     * reset().
     */
    @Override public boolean next() {
        if (pending) {
            pending = false;
            return true;
        } else {
            return false;
        }
    }

    @Override public void reset() {
        pending = true;
    }

    final public void checkState() {
        if (pending) {
            throw new IllegalStateException("Invalid change state: Make sure to call next() before inspecting the change.");
        }
    }

    @Override public String toString() {
        // Clears pending for a moment so the getters don't throw, then restores the caller's
        // state.
        boolean wasPending = pending;
        pending = false;
        String updateStr = wasPermutated()
                    ? ChangeHelper.permChangeToString(this.getPermutation())
                    : wasUpdated()
                        ? ChangeHelper.updateChangeToString(from, to)
                        : ChangeHelper.addRemoveChangeToString(from, to, getList(), getRemoved());
        pending = wasPending;
        return "{ " + updateStr + " }";
    }

    /**
     * a singleton remove change
     * @param <E> the list' element type.
     */
    public final static class SingletonRemovedChange<E> extends BaseChange<E> {
        private final List<E> removed;

        /**
         * Creates a new change object
         * @param i     the from value
         * @param j     the to value
         * @param e     the removed element
         * @param list the list on which the change occured
         */
        public SingletonRemovedChange(int i, int j, E e, ObservableList<E> list) {
            super(i, j, list);
            // Immutable one-element list; wasRemoved is always true for this change.
            removed = Collections.singletonList(e);
        }

        @Override public boolean wasRemoved() {
            checkState();
            return true;
        }

        @Override public List<E> getRemoved() {
            checkState();
            return removed;
        }
    }

    /**
     * A change with a given list of removed elements.
     * @param <E> the list' element type.
     */
    public final static class RemovedListChange<E> extends BaseChange<E> {
        private final List<E> removed;

        /**
         * Creates a new change object
         * @param from the from value
         * @param to the to value
         * @param removed the list of removed elements
         * @param list the list on which the change occured
         */
        public RemovedListChange(int from, int to, List removed, ObservableList<E> list) {
            super(from, to, list);
            // Stored as given, so later changes to that list show through getRemoved.
            this.removed = removed;
        }

        @Override public List<E> getRemoved() {
            checkState();
            return removed;
        }
    }

    /**
     * A change without removed elements.
     * @param <E> the list's element type.
     */
    public final static class UpdateChange<E> extends BaseChange<E> {

        /**
         * Creates a new change object
         * @param position the from value
         * @param len the to value
         * @param list the list on which the change occured
         */
        public UpdateChange(int position, int len, ObservableList<E> list) {
            // len is stored as the to index, so getTo() returns it unchanged.
            super(position, len, list);
        }

        /**
         * An update never removes anything, so getRemoved is always empty.
         */
        @Override public boolean wasRemoved() {
            checkState();
            return false;
        }

        @Override public List<E> getRemoved() {
            checkState();
            return Collections.emptyList();
        }

        @Override public boolean wasUpdated() {
            checkState();
            return true;
        }
    }
}
