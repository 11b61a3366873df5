/*
 * Runs named tasks, and builds overlays when DispatchRunnable of kind 12 runs.
 */
package overlays

interface OverlayRenderer {
    fun runTask(name: String, task: Runnable)

    fun buildOverlays()
}
