// Replacement for a crash-reporting SDK (its service cannot be had): a text file attached to a crash report.
package crashattachments

class TextAttachment(val text: String, val name: String) {
    companion object {
        fun create(text: String, name: String) = TextAttachment(text, name)
    }
}
