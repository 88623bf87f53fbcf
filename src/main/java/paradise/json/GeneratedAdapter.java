package paradise.json;

/**
 * Marks adapters that {@link TypeAdapterResolver} does not prefer over the declared type's
 * adapter.
 */
public interface GeneratedAdapter {
}
