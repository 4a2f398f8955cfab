/*
 * Builds remote ids for cover and list sections, with their inner slashes written as %2F, and
 * opens them through SectionLauncher. For example, openCover with key abc opens
 * "flipboard/cover%2Fabc".
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionLauncher
import flipboard.service.Section

/** Opens a profile's lists and a magazine's cover as sections. */
object Navigator {
    fun openCover(activity: FlipboardActivity, sectionKey: String, navFrom: String) =
        SectionLauncher.forRemoteId("flipboard/cover%2F$sectionKey").open(activity, navFrom)

    /** Without a remote id, nothing opens. */
    fun openMagazines(activity: FlipboardActivity, section: Section, navFrom: String) {
        SectionLauncher.forRemoteId("flipboard/list%2Fmagazines%2F${section.remoteId() ?: return}").open(activity, navFrom)
    }

    fun openFavorites(activity: FlipboardActivity, remoteId: String?, navFrom: String) {
        // A null remoteId returns before anything is built or opened.
        SectionLauncher.forRemoteId("flipboard/list%2Ffavorites%2F${remoteId ?: return}").open(activity, navFrom)
    }
}
