package paradise.controller

/** Whether the generic-colours dialog keeps blends or turns them into solid colours. */
enum class BlendReplaceMode { NO_REPLACE, SOLID_COLOR }
