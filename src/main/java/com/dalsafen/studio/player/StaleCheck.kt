package com.dalsafen.studio.player

// Whether a timestamp is more than 3 s older than [now].
class StaleCheck(val now: Long) : (Long) -> Boolean {
    override fun invoke(at: Long) = now - at > 3000L
}
