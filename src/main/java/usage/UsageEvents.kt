/*
 * Builds usage events with section, item, service and navigation fields already set; callers
 * submit them, as the flip helper does.
 */
package usage

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object UsageEvents {
    /**
     * Always a flip action in the item category; the section id may be null.
     */
    fun createFlipEvent(sectionId: String?, navFrom: String) = UsageEvent.create(UsageEvent.EventAction.flip, UsageEvent.EventCategory.item)
        .set(UsageEvent.CommonEventData.section_id, sectionId)
        .set(UsageEvent.CommonEventData.nav_from, navFrom)

    fun createItemEvent(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section, item: FeedItem, service: String) =
        UsageEvent.create(action, category)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.item_id, item.id)
            .set(UsageEvent.CommonEventData.service, service)
}
