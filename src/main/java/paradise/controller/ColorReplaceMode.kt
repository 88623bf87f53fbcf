package paradise.controller

/** How the generic-colours dialog recolours materials. */
enum class ColorReplaceMode { NO_REPLACE, SINGLE_COLOR, RANDOM_COLORS }
