/*
 * The MatchResult that findUnsafeKeyword returns when nothing matches.
 */
package ads

class NoMatchResult : MatchResult()
