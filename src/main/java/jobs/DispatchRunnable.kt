package jobs

import app.channel.ChannelHandler
import overlays.OverlayRenderer

class DispatchRunnable(val kind: Int, val owner: ChannelHandler) : Runnable {
    override fun run() {
        // Kind 12 is the overlay build that ChannelHandler.run hands to its renderer.
        if (kind == 12) (owner.target as OverlayRenderer).buildOverlays()
    }
}
