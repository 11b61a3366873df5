package ui

import android.content.Context
import android.view.View
import views.PointerIconTarget

// View's own setPointerIcon serves the interface.
class HostView(context: Context) : View(context), PointerIconTarget
