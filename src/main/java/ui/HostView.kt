package ui

import android.content.Context
import android.view.View

// The app's view; the mouse cursor channel sets its pointer icon.
class HostView(context: Context) : View(context)
