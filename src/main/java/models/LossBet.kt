/*
 * A Posts implementation carrying some Bet fields plus text, but since it does not implement Bet
 * it cannot be passed where a Bet is expected.
 */
package models

class LossBet : Posts {
    var startStamp: Long = 0L
    lateinit var game_start: String
    var game_id: Int = 0
    lateinit var sport: String
    var periodNum: Int = 0
    var signalId: Int = 0
    lateinit var text: String
    override var sort_id: Long = 0L
    override var isVisible: Boolean = true
    override lateinit var hash: String
    override var code: Int = 3
}
