/*
 * Kinds of OLAP metadata objects. The Shrek data reader uses Measure or Dimension from this set to
 * label each column.
 */
package kd.bos.olap.metadata

enum class MetadataTypes {
    Unknown,
    Cube,
    Dimension,
    Hierarchy,
    Level,
    Measure,
    Member,
    Enums,
    EnumMember,
    Partition,
    AggFactor,
    AggShieldRule,
    ValidDataRule,
    Sandbox,
    PiecewiseExpression,
    CubeDataScope,
    CubeLockRule,
    Tag,
    SimpleMember
}
