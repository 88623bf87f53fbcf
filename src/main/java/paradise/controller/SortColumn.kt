package paradise.controller

/** Columns the usage table can be sorted by. */
enum class SortColumn { Color, ID, SkeinsCount, SkeinLength, Length, BackStitch, Info }
