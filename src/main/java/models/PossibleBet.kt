/*
 * A Posts implementation holding two lateinit lists of org.json JSONObject, which stay unset until
 * assigned.
 */
package models

import java.util.ArrayList

import org.json.JSONObject

class PossibleBet : Posts {
    lateinit var pBets: ArrayList<JSONObject>
    lateinit var shownBets: ArrayList<JSONObject>
    override var isVisible: Boolean = true
    override var sort_id: Long = 0L
    var id: Int = 0
    override var code: Int = 10
    override lateinit var hash: String
}
