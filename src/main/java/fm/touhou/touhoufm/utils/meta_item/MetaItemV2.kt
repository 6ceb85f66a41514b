/*
 * Holds one decoded field name and its text contents as a MetaItem.
 */
package fm.touhou.touhoufm.utils.meta_item

import fm.touhou.touhoufm.utils.MetaItem

class MetaItemV2(override val field: String, override val contents: String) : MetaItem
