package methodcalls;

import app.channel.ChannelHandler;
import ui.HostView;
import ui.LookupMap;

// Joins a view to the mouse-cursor handler: the handler's setCursorStyle acts on this view.
public class CursorChannel {
    public static LookupMap cursorMap;
    public final HostView view;

    public CursorChannel(HostView view, ChannelHandler handler) {
        this.view = view;
        handler.setTarget(this);
    }
}
