package com.newscorp.api.sports.model

/**
 * One ball of a cricket innings as shown in the overs list. [legalBall] counts the legal balls of
 * the over so far; a wide or a no-ball does not count as one.
 */
data class BallStats(
    val over: Int = 0,
    val legalBall: Int = 0,
    val total_runs: Int = 0,
    val is_wicket: Boolean = false,
    val wides: Int = 0,
    val no_balls: Int = 0,
    val commentary: String? = null
)
