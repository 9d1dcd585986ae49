/*
 * A MetadataItem that carries a list of DefaultValidSetItem, which Jackson writes under "items";
 * addItems appends to that list and returns the same object so calls can be chained.
 */
package kd.bos.olap.validdata

import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olap.dataSources.DefaultValidSetItem
import kd.bos.olap.dataSources.MetadataItem

class DefaultValidDataRuleMetadataItem(name: String) : MetadataItem(name) {
    constructor() : this("")

    @JsonProperty("items")
    val items: MutableList<DefaultValidSetItem> = mutableListOf()

    fun addItems(vararg items: DefaultValidSetItem): DefaultValidDataRuleMetadataItem {
        this.items.addAll(items)
        return this
    }
}
