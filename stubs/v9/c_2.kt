// Plain stand-in for an obfuscated performance trace of outside code: it keeps what it is given.
package v9

class c_2(val name: String) {
    val metrics = mutableMapOf<String, Long>()
    var stopped = false

    fun incrementMetric(metric: String, by: Long) {
        metrics[metric] = (metrics[metric] ?: 0) + by
    }

    fun stop() {
        stopped = true
    }

    companion object {
        val started = mutableListOf<c_2>()
        fun e(name: String) = c_2(name).also { synchronized(started) { started += it } }
    }
}
