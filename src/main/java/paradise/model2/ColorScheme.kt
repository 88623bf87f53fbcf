package paradise.model2

/** Colour scheme of the view settings; Scheme is the only one. */
enum class ColorScheme { Scheme }
