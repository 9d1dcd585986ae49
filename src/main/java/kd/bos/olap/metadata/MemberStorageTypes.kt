package kd.bos.olap.metadata

/**
 * How a member's values are kept; code is what the storage type property holds.
 */
enum class MemberStorageTypes(val code: String?) {
    Stored(null),
    DynamicCalc("dynamicCalc");

    companion object {
        /**
         * An empty or unknown code reads as Stored.
         */
        fun codeToStorageType(code: String): MemberStorageTypes = values().firstOrNull { it.code == code } ?: Stored
    }
}
