/*
 * Holds a back-reference to the PatternMetadata that created it.
 */
package paradise.model2

class DocumentRef(val owner: PatternMetadata) {
  companion object
}
