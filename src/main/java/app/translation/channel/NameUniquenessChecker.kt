/*
 * Checks whether a candidate name clashes with existing names, comparing trimmed values without
 * regard to case.
 */
package app.translation.channel

object NameUniquenessChecker {
    fun isUnique(existingNames: ArrayList<String>, candidate: String?): Boolean {
        // A null or blank candidate is never unique, because "  " trims to empty.
        val target = candidate?.trim().orEmpty()
        if (target.isEmpty()) return false

        val normalized = existingNames
            .mapNotNull { it.trim().takeIf(String::isNotEmpty) }
            .toMutableList()

        // With no name left there is nothing to clash with.
        if (normalized.isEmpty()) return true
        // A candidate of " Alpha " against ["alpha"] matches after trimming, so the result is
        // false.
        return normalized.none { it.equals(target, ignoreCase = true) }
    }
}
