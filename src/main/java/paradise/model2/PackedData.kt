package paradise.model2

/**
 * Packed data block with an element count and a numeric type.
 *
 * @param type A numeric identifier describing the type of packed content.
 * @param data The raw or encoded string data.
 * @param count The count stored with [data].
 */
data class PackedData(
  @JvmField var count: Int = 0,
  @JvmField var data: String = "",
  @JvmField var type: Int = 0
) {
  /**
   * Empty companion gives a hook for extension members.
   */
  companion object Default
}
