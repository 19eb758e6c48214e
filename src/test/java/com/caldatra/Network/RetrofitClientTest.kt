/*
 * Checks what the admin Retrofit service sends and how the test server answers it. setUp opens a
 * session and writes an instance config with a uuid and a JSON metadata string. The tests then
 * change the session token or the metadata and observe the results: a signed-in token returns the
 * user, and an empty one is refused. A filter string reaches the server intact, and a guest cart
 * follows the device id inside the metadata.
 */
package com.caldatra.Network

import android.content.Context
import com.caldatra.TestHost
import com.caldatra.Utils.InstanceConfig
import com.caldatra.Utils.Session
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException

/** The header rules of both Retrofit clients, against the stand-in server (stubs/server). */
@RunWith(RobolectricTestRunner::class)
class RetrofitClientTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val session = Session()

    @Before
    fun setUp() {
        session.init(app)
        session.create()
        InstanceConfig().apply {
            init(app)
            create()
            uuid = "6f1c2a9e-55d4-4c5e-9b0e-caldatra0001"
            // System.nanoTime makes the device id new on each run, so the guest starts without a
            // cart from earlier runs.
            metadata = "{\"ip\":\"10.0.0.2\",\"instance\":\"$uuid\",\"uuid\":\"device-${System.nanoTime()}\"}"
        }
    }

    private fun admin() = RetrofitClient.buildService(AdminServices::class.java, app)

    /**
     * Maps a call to a status: 200 when it returns, or the code of the HttpException it throws;
     * other exceptions pass through.
     */
    private fun status(call: () -> Unit): Int =
        try { call(); 200 } catch (e: HttpException) { e.code() }

    @Test
    fun theSessionTokenGoesAsAuthorizationAndAnEmptyOneIsLeftOut() = runBlocking {
        TestHost.signIn()
        assertEquals("María", admin().getUserInfo().await().name)

        session.setToken("")
        // With the token emptied, the same request must be answered with 401.
        assertEquals(401, status { runBlocking { admin().getUserInfo().await() } })
    }

    @Test
    fun theFilterQueryReachesTheServerAsJson() = runBlocking {
        val colonias = admin().getLocations("{\"where\":{\"zip\":\"03100\"},\"include\":[\"state\",\"municipality\"]}").await()
        assertTrue(colonias.isNotEmpty())
        assertTrue(colonias.all { it.zip == "03100" && it.state!!.name.isNotEmpty() })
    }

    private fun device(id: String) = InstanceConfig().apply {
        init(app)
        // Writes only the metadata, reading the uuid already stored by setUp, so switching devices
        // changes just the device id.
        metadata = "{\"ip\":\"10.0.0.2\",\"instance\":\"$uuid\",\"uuid\":\"$id\"}"
    }

    @Test
    fun guestsKeepTheirCartByTheMetadataHeader() = runBlocking {
        val a = "device-a-${System.nanoTime()}"
        device(a)
        admin().addToShoppingCart(DataNewItemCart(NewItemCartRequest("AN1001", "AN1001", 26.0f, 1))).await()
        assertEquals(listOf("AN1001"), admin().getShoppingCart().await().products.map { it.code })

        device("device-b-${System.nanoTime()}")
        // A second device id sees an empty cart, and switching back to the first shows its one
        // product again.
        assertEquals(0, admin().getShoppingCart().await().products.size)

        device(a)
        assertEquals(1, admin().getShoppingCart().await().products.size)
    }
}
