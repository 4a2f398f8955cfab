/*
 * A base match-result type; MatchFound carries the matched string.
 */
package ads

open class MatchResult

class MatchFound(val value: String) : MatchResult()
