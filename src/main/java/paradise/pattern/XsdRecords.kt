package paradise.pattern

// The XSD records StrandCounts is built from.
typealias ColorRange = XsdPattern.ColorRange
/**
 * Lets Kotlin code name these XSD records without the XsdPattern prefix.
 */
typealias Settings = XsdPattern.Settings
