/*
 * A default content-type function that ignores its argument and always yields null.
 */
package com.dalnetec.isptv.ui.details

private object MobileDetailsItemsDefaultContentType : (Any?) -> Nothing? {
            override fun invoke(it: Any?) = null
        }
