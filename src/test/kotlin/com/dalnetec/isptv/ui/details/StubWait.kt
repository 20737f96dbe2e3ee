package com.dalnetec.isptv.ui.details

import android.os.Looper
import java.net.BindException
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Starts [server], waiting up to five minutes while another test run still holds the port. */
internal fun startWhenFree(server: StubServer) {
    val end = System.currentTimeMillis() + 300_000
    while (true) {
        try { server.start(); return } catch (e: BindException) {
            if (System.currentTimeMillis() > end) throw e
            Thread.sleep(250)
        }
    }
}

/** Runs the main looper (and [step]) in real time, for network answers, until [done] holds. */
internal fun waitFor(step: () -> Unit = {}, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        step()
        if (done()) return
        Thread.sleep(30)
    }
    fail("condition not reached")
}
