/*
 * Declares the callback that reports a picked subsection link.
 */
package nav

import flipboard.model.ValidSectionLink

object SubsectionTabs {
    interface Listener {
        fun onSubsectionSelected(link: ValidSectionLink)
    }
}
