package viewchannel

import app.channel.ChannelHandler
import channels.MethodChannelLink
import engine.MessengerHost
import methodcalls.StandardCallCodec

// The engine's platform views channel; its calls go to the host's controller handler.
class PlatformViewsChannel(messenger: MessengerHost) {
    var handler: Any? = null

    init {
        MethodChannelLink(11, messenger, "flutter/platform_views", StandardCallCodec.INSTANCE)
            .setHandler(ChannelHandler(0, this))
    }
}
