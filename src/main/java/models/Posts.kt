/*
 * The minimal contract that every model in this package implements, directly or through Bet.
 */
package models

interface Posts {
    var sort_id: Long
    var code: Int
    var hash: String
    var isVisible: Boolean
}
