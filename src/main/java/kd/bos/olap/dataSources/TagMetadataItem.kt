/*
 * Tag metadata item holding an optional list of member names, which Jackson can create with an
 * empty name.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator

class TagMetadataItem constructor(name: String) : MetadataItem(name) {

    @JsonCreator
    constructor() : this("")

    var members: List<String>? = null
}
