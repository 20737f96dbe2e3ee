/*
 * Plain JUnit tests, without Robolectric, of XtreamClient.api against the StubData server on port
 * 8089. They check the login outcomes for good, wrong and expired accounts, the loose JSON readers
 * asText and asLong, and that a refused connection surfaces from login as an IOException.
 */
package com.dalnetec.isptv.data.xtream

import com.dalnetec.isptv.data.StubData
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class XtreamClientTest {
    private val server = StubData()
    /**
     * The getter builds a new api on each access.
     */
    private val api get() = XtreamClient.api("http://127.0.0.1:8089")

    @Before fun start() { server.start() }
    @After fun stop() = server.stop()

    @Test
    fun credentialsLogInAndBadOnesDoNot() = runBlocking<Unit> {
        val ok = api.login("demo1", "pass1")
        assertTrue(ok.userInfo!!.isAuthenticated)
        assertEquals("Active", ok.userInfo!!.status)
        assertTrue(ok.serverInfo!!.timestampNow > 0)
        // A wrong password still returns userInfo, but with isAuthenticated false.
        assertFalse(api.login("demo1", "wrong").userInfo!!.isAuthenticated)
        assertEquals("Expired", api.login("vencido", "vencido1").userInfo!!.status)
    }

    @Test
    fun looseJsonValuesReadAsTextAndNumbers() {
        assertEquals("12", JsonPrimitive("12").asText())
        assertEquals("12", JsonPrimitive(12).asText())
        assertEquals("", JsonNull.asText())
        assertEquals("", (null as JsonPrimitive?).asText())
        // Numeric text is truncated: "95.5" reads as 95. Text that is not a number, and null, read
        // as 0.
        assertEquals(95L, JsonPrimitive("95.5").asLong())
        assertEquals(1700000000L, JsonPrimitive(1700000000).asLong())
        assertEquals(0L, JsonPrimitive("abc").asLong())
        assertEquals(0L, null.asLong())
        // Only "1" or "true" authenticate.
        assertTrue(XtreamUserInfo(auth = JsonPrimitive(true)).isAuthenticated)
        assertFalse(XtreamUserInfo(auth = JsonPrimitive("0")).isAuthenticated)
    }

    @Test(expected = java.io.IOException::class)
    fun serverDownFailsTheCall() {
        // Port 9 is expected to refuse the connection; the IOException passes out of runBlocking
        // to the test's expected clause.
        runBlocking { XtreamClient.api("http://127.0.0.1:9/").login("demo1", "pass1") }
    }
}
