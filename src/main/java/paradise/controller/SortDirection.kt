/*
 * Order a sort runs in: ascending (ASC) or descending (DESC).
 */
package paradise.controller

enum class SortDirection { ASC, DESC }
