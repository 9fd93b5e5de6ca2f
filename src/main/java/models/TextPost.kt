/*
 * Holds a dated text entry as a Posts item reporting code 4, visible by default.
 */
package models

class TextPost: Posts {

    lateinit var date: String
    lateinit var text: String
    lateinit var type: String
    override var code: Int = 4
    override var isVisible: Boolean = true
    override lateinit var hash: String
    override var sort_id: Long = 0
}
