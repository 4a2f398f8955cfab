/*
 * Declares what a section sync holder exposes: an active flag, a title, per-section name, style
 * and flag maps, and an enable switch.
 */
package ads

import flipboard.gui.section.SectionStyle
import flipboard.service.Section

interface SectionSyncState {
    val isActive: Boolean
    val title: String
    val sectionNames: MutableMap<Section, String>
    val sectionStyles: MutableMap<Section, SectionStyle>
    val sectionFlags: MutableMap<Section, Boolean>
    fun setEnabled(enabled: Boolean)
}
