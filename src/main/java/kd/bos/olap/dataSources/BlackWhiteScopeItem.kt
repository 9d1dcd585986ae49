/*
 * A CubeDataScopeItem with no members of its own and an argumentless constructor.
 */
package kd.bos.olap.dataSources

class BlackWhiteScopeItem(name: String) : CubeDataScopeItem(name) {
    constructor() : this("")
}
