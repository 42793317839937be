package app.storage.base;

/**
 * Self-referencing type parameter,
 * used to circumvent Java that doesn't inspect the most specific type
 * in a heirarchy when compiling.
 */
public interface SelfTyped <T extends SelfTyped<T>> {
}
