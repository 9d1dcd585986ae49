/*
 * Adds nothing to CubeDataScopeItem except a constructor that takes no arguments.
 */
package kd.bos.olap.dataSources

class SliceScopeItem(name: String) : CubeDataScopeItem(name) {
    constructor() : this("")
}
