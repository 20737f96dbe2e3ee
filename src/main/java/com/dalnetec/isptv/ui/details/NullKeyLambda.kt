/*
 * A key function that ignores its argument and always returns null.
 */
package com.dalnetec.isptv.ui.details

object NullKeyLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
