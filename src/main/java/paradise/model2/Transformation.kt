/*
 * A data class, so equality and copy cover both flips and rotation.
 */
package paradise.model2

data class Transformation(
  @JvmField var flipX: Boolean = false,
  @JvmField var flipY: Boolean = false,
  @JvmField var rotation: Int = 0
) {
  companion object
}
