/*
 * A Meta subclass adding no fields or behavior of its own.
 */
package paradise.model2

class Header : Meta() {
  companion object Default
}
