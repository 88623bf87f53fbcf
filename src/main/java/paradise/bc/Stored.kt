package paradise.bc

/** Marks a field that is saved with its model object; nothing reads it reflectively. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class Stored
