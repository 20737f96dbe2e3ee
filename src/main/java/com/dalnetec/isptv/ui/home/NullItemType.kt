/*
 * Content-type function that maps every item, null included, to null.
 */
package com.dalnetec.isptv.ui.home

internal object NullItemType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
