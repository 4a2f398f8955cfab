// Replacement for a crash-reporting SDK (its service cannot be had). On an uncaught exception it
// builds a CrashReport, asks each registered source for attachments and writes them as files in
// the app's files folder (crashes/<time>/), then hands on to the previous handler.
package crashes

import android.content.Context
import crashattachments.TextAttachment
import crashreports.CrashReport
import java.io.File

abstract class CrashAttachment {
    abstract fun attachments(report: CrashReport): Iterable<TextAttachment>
}

object Crashes {
    fun install(context: Context, sources: List<CrashAttachment>, onCrash: (CrashReport) -> Unit) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            val report = CrashReport(thread.name, throwable)
            runCatching {
                onCrash(report)
                val folder = File(context.filesDir, "crashes/${report.time}").apply { mkdirs() }
                File(folder, "stacktrace.txt").writeText(throwable.stackTraceToString())
                sources.flatMap { it.attachments(report) }.forEach { File(folder, it.name).writeText(it.text) }
            }
            previous?.uncaughtException(thread, throwable)
        }
    }
}
