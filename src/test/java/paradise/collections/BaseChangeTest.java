/*
 * Checks that BaseChange.UpdateChange over an observable list reports an update of its range and
 * no addition.
 */
package paradise.collections;

import static org.junit.jupiter.api.Assertions.*;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import org.junit.jupiter.api.Test;

public class BaseChangeTest {
    /** A listener sees an update of the range, not an insertion. */
    @Test
    void updateChangeIsAnUpdate() {
        ObservableList<String> list = FXCollections.observableArrayList("a", "b", "c");
        ListChangeListener.Change<String> change = new BaseChange.UpdateChange<>(1, 3, list);
        // next() has to come first, as ListChangeListener.Change requires before any query; true
        // here means the change holds a step.
        assertTrue(change.next());
        assertTrue(change.wasUpdated());
        assertFalse(change.wasAdded());
        assertEquals(0, change.getAddedSize());
    }
}
