/*
 * Key function that returns null for every item it gets.
 */
package com.dalnetec.isptv.ui.grid

private object GridNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
