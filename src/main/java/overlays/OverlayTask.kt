/*
 * A Runnable with no added members, typed as an overlay task.
 */
package overlays

interface OverlayTask : Runnable
