/*
 * An enum with a single constant, so V1 is the only version value.
 */
package kd.bos.olap.dataSources

/**
 * 动态成员算法版本
 */
enum class DynamicCalcVersion {
    V1
}
