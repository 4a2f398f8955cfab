package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionLauncher
import flipboard.service.Section

/** Opens a profile's lists and a magazine's cover as sections. */
object Navigator {
    fun openCover(activity: FlipboardActivity, sectionKey: String, navFrom: String) =
        SectionLauncher.forRemoteId("flipboard/cover%2F$sectionKey").open(activity, navFrom)

    fun openMagazines(activity: FlipboardActivity, section: Section, navFrom: String) =
        SectionLauncher.forRemoteId("flipboard/list%2Fmagazines%2F${section.remoteId}").open(activity, navFrom)

    fun openFavorites(activity: FlipboardActivity, remoteId: String?, navFrom: String) =
        SectionLauncher.forRemoteId("flipboard/list%2Ffavorites%2F$remoteId").open(activity, navFrom)
}
