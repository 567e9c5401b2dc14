package com.dalsafen.studio.player

// Whether a battery reading is more than 30 minutes older than [now].
class BatteryAgeFilter(val now: Long) : (Pair<Long, Int>) -> Boolean {
    override fun invoke(reading: Pair<Long, Int>) = now - reading.first > 30 * 60_000
}
