package grpcsupport

import java.util.logging.Level
import java.util.logging.Logger

// A scheduled task's failure would otherwise vanish inside its future, so it is logged too.
class LoggingRunnable(val task: Runnable) : Runnable {
    override fun run() {
        try {
            task.run()
        } catch (t: Throwable) {
            Logger.getLogger(LoggingRunnable::class.java.name).log(Level.SEVERE, "Exception while executing runnable $task", t)
            throw t
        }
    }
}
