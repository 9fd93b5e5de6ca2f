/*
 * Extends Posts with team, league, period, game and signal fields; LiveBet and Locked implement
 * it, whereas LossBet repeats some of these fields without implementing it.
 */
package models

interface Bet : Posts {
    var startStamp: Long
    var btnBetNowText: String
    var periodStart: String

    var imgID1: String
    var name1: String
    var imgID2: String
    var name2: String

    var profit: String
    var line: String
    var wage: String
    var bet_str: String
    var bet_header: String
    var isExpired: Boolean

    // detailed game info
    var sport: String
    var league: String
    var periodNum: Int

    var game_start: String

    var game_id: Int

    var signalId: Int
}
