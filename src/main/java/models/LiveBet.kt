/*
 * A Bet implementation whose string fields are mostly lateinit, so each must be assigned before it
 * is read or Kotlin throws UninitializedPropertyAccessException.
 */
package models

class LiveBet : Bet {
    override var startStamp: Long = 0L
    override var btnBetNowText: String = "\u2713 BET NOW"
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
     * The default code 0 differs from Locked's 1.
     */
    override var code: Int = 0
    /**
     * game_url is not declared in Bet, so it is reachable only through a LiveBet reference, and it
     * starts empty.
     */
    var game_url: String = ""
    override lateinit var hash: String
    override var sort_id: Long = 0L
    override var isVisible: Boolean = true

    override lateinit var game_start: String
}
