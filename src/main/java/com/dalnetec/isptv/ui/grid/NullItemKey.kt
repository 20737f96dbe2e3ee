/*
 * Stateless key function that returns null for any item it gets.
 */
package com.dalnetec.isptv.ui.grid

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
