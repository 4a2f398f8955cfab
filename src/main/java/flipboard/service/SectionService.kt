package flipboard.service

import callbacks.RefreshCallback
import flipboard.io.SectionLoader

object SectionService {
    /** Reloads the section from the content server. */
    fun refresh(section: Section, fromUserAction: Boolean) {
        SectionLoader.instance.loadSection(section).execute(RefreshCallback())
    }
}
