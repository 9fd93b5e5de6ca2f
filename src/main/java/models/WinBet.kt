/*
 * Carries a game's teams, sport, start time and profit as a Posts item reporting code 2.
 */
package models

class WinBet: Posts {
    var game_id = 0
    lateinit var game_start: String
    lateinit var profit: String
    var periodNum = 0
    var signalId = 0
    lateinit var sport: String
    var startStamp:Long = 0
    lateinit var team1: String
    lateinit var team2: String
    override var isVisible: Boolean = true
    override var code: Int = 2
    /**
     * Unset until assigned; reading it earlier throws UninitializedPropertyAccessException.
     */
    override lateinit var hash: String
    override var sort_id: Long = 0
}
