/*
 * Adds one text file, additional_info.txt, to each crash report, holding the app version plus the
 * system, display, crash and user info read from FlipboardManager when the report is built.
 */
package ads

import crashattachments.TextAttachment
import crashes.CrashAttachment
import crashreports.CrashReport
import flipboard.service.FlipboardManager

internal class CrashInfoAttachments : CrashAttachment() {
    override fun attachments(report: CrashReport): Iterable<TextAttachment> {
        val flipboard = FlipboardManager.instance
        // The raw string keeps its line breaks and spacing exactly as written here, so any
        // reindentation shows up in the attachment.
        return listOf(TextAttachment.create("""Additional Info: 

appVersion: ${flipboard.appInfo.versionName}
systemInfo: ${flipboard.systemInfo}
displayInfo: ${flipboard.displayInfo}

crashInfo: ${flipboard.crashInfo}

userInfo: ${flipboard.user.userInfo}""", "additional_info.txt"))
    }
}
