package com.bravazo.sharedlibrary

/**
 * Wraps a comparator and logs pairs that break the Comparator contract (compare(a, b) and
 * compare(b, a) of the same sign, or a non-zero result for a pair that is the same object). The
 * wrapped result is returned unchanged.
 */
class ContractVerifyingComparator<T>(private val comparator: Comparator<in T>) : Comparator<T> {
    private var violations = 0

    override fun compare(a: T, b: T): Int {
        val result = comparator.compare(a, b)
        if (violations < MAX_LOGGED) {
            if (a === b && result != 0) {
                violations++
                Logger.log("Sort contract violation: compare(x, x) = $result for $a")
            } else {
                val reverse = comparator.compare(b, a)
                if (Integer.signum(result) != -Integer.signum(reverse)) {
                    violations++
                    Logger.log("Sort contract violation: compare = $result, reverse = $reverse for $a / $b")
                }
            }
        }
        return result
    }

    private companion object {
        const val MAX_LOGGED = 20
    }
}
