// Stand-in for androidx.viewbinding (not served here): the type that the generated binding classes implement.
package androidx.viewbinding

import android.view.View

interface ViewBinding {
    val root: View
}
