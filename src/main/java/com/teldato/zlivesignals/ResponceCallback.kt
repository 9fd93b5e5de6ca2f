/*
 * Declares one callback that receives a verification flag and a message.
 */
package com.teldato.zlivesignals

interface ResponceCallback {
    fun onVerifyResultReceived(result: Boolean, msg: String)
}
