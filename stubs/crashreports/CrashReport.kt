// Replacement for a crash-reporting SDK (its service cannot be had): what is known of one crash.
package crashreports

class CrashReport(val threadName: String, val throwable: Throwable, val time: Long = System.currentTimeMillis())
