/*
 * Inflates one action-list row and keeps references to its title, description, icon and
 * selected-icon views, so callers can fill the row without repeating the view lookups.
 */
package ads

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import resources.R

class ActionListItemHolder(parent: ViewGroup) {
    val descriptionView: TextView
    val iconView: ImageView
    val itemView: View
    val selectedIconView: View
    val titleView: TextView

    init {
        val inflater = LayoutInflater.from(parent.context)
        // Passing false for attachToRoot sizes the row with the parent's layout params but leaves
        // adding it to the parent to the caller.
        itemView = inflater.inflate(R.layout.action_list_item, parent, false)
        titleView = itemView.findViewById(R.id.action_list_item_title)
        descriptionView = itemView.findViewById(R.id.action_list_item_description)
        iconView = itemView.findViewById(R.id.action_list_item_icon)
        selectedIconView = itemView.findViewById(R.id.action_list_item_selected_icon)
    }
}
