/*
 * Mutable record of sizes, offsets, origin, scale, opacity and flags, all zero by default.
 */
package paradise.model2

open class Meta {
  /**
   * Stamped with epoch milliseconds when each instance is constructed.
   */
  @JvmField var createdAt: Long = System.currentTimeMillis()
  @JvmField var lastUsed: Long = 0
  @JvmField var width = 0
  @JvmField var height = 0
  @JvmField var offsetX = 0
  @JvmField var offsetY = 0
  @JvmField var originX = 0
  @JvmField var originY = 0
  @JvmField var scale = 0
  @JvmField var opacity = 0
  @JvmField var flags = 0
  companion object
}
