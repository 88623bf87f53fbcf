package paradise.localization;

import javafx.beans.property.SimpleStringProperty;

/**
 * A special implementation of {@link javafx.beans.property.SimpleStringProperty}
 * whose value is passed through {@link Localization#resolve(String)}.
 * <p>
 * Values not marked as keys are returned as is.
 *
 * @see Localization
 */
public class LocalizedStringProperty extends SimpleStringProperty {

    public LocalizedStringProperty() {}

    public LocalizedStringProperty(String initialValue) { super(initialValue); }

    public LocalizedStringProperty(Object bean, String name) { super(bean, name); }

    public LocalizedStringProperty(Object bean, String name, String initialValue) { super(bean, name, initialValue); }

    /**
     * Resolved on every getValue call, so a new default locale shows on the next read. The stored
     * value keeps the marked text.
     */
    @Override public String getValue() { return Localization.resolve(super.getValue()); }
}
