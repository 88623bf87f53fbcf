package paradise.model2

/**
 * The owner is fixed at construction and cannot be reassigned.
 */
class DocumentRef(val owner: Document2) {
  companion object
}
