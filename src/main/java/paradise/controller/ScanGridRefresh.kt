package paradise.controller

/**
 * Reloads the samples of [grid] when invoked.
 *
 * @property grid Tab whose samples are reloaded.
 */
internal class ScanGridRefresh(private val grid: ScanTab) : () -> Unit {

    fun refresh() {
        grid.reloadSamples()
    }

    /**
     * Lets the refresh be passed wherever a no-argument function is expected.
     */
    override fun invoke() {
        refresh()
    }
}
