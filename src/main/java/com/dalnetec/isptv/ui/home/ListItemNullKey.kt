package com.dalnetec.isptv.ui.home

import com.dalnetec.isptv.data.home.LiveChannel

/**
 * Returns null for every channel, so all rows share one content type.
 */
private object ListItemNullKey : Function1<LiveChannel, Any?> {
    override fun invoke(p1: LiveChannel): Any? = null   // default content type: none
}
