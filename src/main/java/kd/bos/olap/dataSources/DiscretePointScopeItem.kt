/*
 * Adds no members to CubeDataScopeItem; it can also be built without arguments.
 */
package kd.bos.olap.dataSources

class DiscretePointScopeItem(name: String) : CubeDataScopeItem(name) {
    constructor() : this("")
}
