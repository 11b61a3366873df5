package views

import android.view.PointerIcon

interface PointerIconTarget {
    fun setPointerIcon(icon: PointerIcon?)
}
