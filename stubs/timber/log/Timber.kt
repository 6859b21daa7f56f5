// Stand-in for the Timber logging library, which is served only as an Android archive and whose
// published API lacks the members called here. Errors go to android.util.Log.
package timber.log

import android.util.Log

object Timber {
    val a = Tree()

    class Tree {
        /** Nothing to prepare in the stand-in. */
        fun i() {
        }

        fun c(t: Throwable, message: String) {
            Log.e("Timber", message, t)
        }
    }
}
