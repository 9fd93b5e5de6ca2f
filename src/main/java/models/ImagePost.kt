/*
 * A Posts implementation with url, text and date as lateinit strings, so reading any of them
 * before it is assigned throws.
 */
package models

class ImagePost : Posts {
    lateinit var url: String
    lateinit var text: String
    lateinit var date: String
    override var code: Int = 5
    override var isVisible: Boolean = true
    override lateinit var hash: String
    override var sort_id: Long = 0L
    var type: String = "9"
}
