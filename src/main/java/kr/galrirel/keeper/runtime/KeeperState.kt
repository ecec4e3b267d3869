package kr.galrirel.keeper.runtime

import java.util.concurrent.ConcurrentHashMap

/**
 * 레인별 최근 상태 스냅샷을 들고 있는 전역 캐시.
 */
object KeeperState {
    data class Lane(
        var lastSeenAt: Long = 0,
        var lastBeatTs: Long = 0,
        var lastState: String = "unknown",
        var lastPos: Long = -1,
        var lastDur: Long = -1,
        var lastMediaId: String? = null,
        var lastScreen: String? = null,
        var screenEnteredAt: Long = 0,

        // 판정/회복 관련
        var missCount: Int = 0,         // 무진행 연속 카운트
        var suspiciousStreak: Int = 0,  // 의심 상태 연속 카운트

        // ‘막힘 키’ & 그레이스
        var lastBlockKey: String? = null,
        var lastBlockChangedAt: Long = 0,       // 막힘 키가 바뀐 시각(그레이스 기준)

        // 진행/재생 플래그
        var lastInGap: Boolean = false,
        var lastPlayWhenReady: Boolean = true,
        var lastQueueCount: Int = -1,

        // 마지막 액션 시각
        var lastActionAt: Long = 0
    ) {
        /** 막힘 키가 변하면 그레이스 타이머 리셋 */
        fun markBlock(newKey: String?, now: Long) {
            // A null key or a repeated key keeps the running grace timer.
            if (newKey != null && newKey != lastBlockKey) {
                lastBlockKey = newKey
                lastBlockChangedAt = now
            }
        }

        /** 그레이스 안이면 true */
        fun isInGrace(now: Long, windowMs: Long = 10_000L): Boolean {
            // Zero means no key was ever marked, so this is false. Example: marked at 5000 with
            // now 15000 gives true, and 15001 gives false.
            return lastBlockChangedAt > 0 && (now - lastBlockChangedAt) <= windowMs
        }
    }

    private val lanes = ConcurrentHashMap<String, Lane>()

    fun update(lane: String, block: (Lane) -> Unit) {
        // Runs block atomically for this lane, creating a Lane with default values on first use,
        // so concurrent updates to one lane never interleave.
        lanes.compute(lane) { _, cur -> (cur ?: Lane()).also(block) }
    }

    /**
     * The map is copied but the Lane objects are shared, so later updates show through a snapshot.
     */
    fun snapshot(): Map<String, Lane> = lanes.toMap()
}
