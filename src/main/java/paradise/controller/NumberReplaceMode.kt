package paradise.controller

/** How the generic-colours dialog renumbers material codes. */
enum class NumberReplaceMode { NO_NUMBERS, REPLACE_NUMBER, REPLACE_LEADING_ZEROS }
