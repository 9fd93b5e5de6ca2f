/*
 * A Bet implementation with LiveBet's fields and defaults except code 1 and no game_url; its
 * lateinit strings likewise throw if read before being set.
 */
package models

class Locked : Bet {
    override var startStamp: Long = 0L
    override lateinit var periodStart: String
    override lateinit var imgID1: String
    override lateinit var name1: String
    override lateinit var imgID2: String
    override lateinit var name2: String
    override lateinit var profit: String
    override lateinit var line: String
    override lateinit var wage: String
    override lateinit var bet_str: String
    override lateinit var bet_header: String
    override var isExpired: Boolean = false
    override lateinit var sport: String
    override lateinit var league: String
    override var periodNum: Int = 0
    override var game_id: Int = 0
    override var signalId: Int = 0
    /**
     * The type is inferred as Int from the literal; 1 differs from LiveBet's 0.
     */
    override var code = 1

    override lateinit var game_start: String
    override lateinit var hash: String
    override var sort_id: Long = 0L
    /**
     * This is the same default as LiveBet: a check-mark escape followed by BET NOW.
     */
    override var btnBetNowText: String = "\u2713 BET NOW"
    override var isVisible: Boolean = true
}
