package kd.bos.olap.common

/**
 * The action of a metadata command, written by name.
 */
enum class CommandTypes {
    create,
    drop
}
