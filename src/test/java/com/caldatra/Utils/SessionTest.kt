/*
 * Checks that Session and InstanceConfig values survive across separate instances built over the
 * same application context, and that Session.clear ends them. It also checks how getAnalyticsId
 * chooses between the user code and the phone uuid. Every read uses a freshly built object, so a
 * pass means the values are stored through the context and not held by the object.
 */
package com.caldatra.Utils

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    private fun session() = Session().apply { init(app) }
    private fun instanceConfig() = InstanceConfig().apply { init(app) }

    @Test
    fun sessionValuesOutliveTheInstanceAndClearEndsThem() {
        session().apply {
            setIsActive(true)
            setId(7)
            setName("Ana")
            setToken("tok-1")
            setZipCode("06700")
        }
        // A second instance reads back what the first one set.
        session().apply {
            assertTrue(getIsActive())
            assertEquals(7, getId())
            assertEquals("Ana", getName())
            assertEquals("tok-1", getToken())
            assertEquals("06700", getZipCode())
            clear()
        }
        // After clear, active is false and the id is null, while the token reads as an empty
        // string rather than null.
        session().apply {
            assertFalse(getIsActive())
            assertNull(getId())
            assertEquals("", getToken())
        }
    }

    @Test
    fun instanceConfigIsCreatedOnceAndKeepsItsValues() {
        val first = instanceConfig()
        // isExists is false until create is called. Another instance then sees it as true, along
        // with the uuid, metadata and phone uuid.
        assertFalse(first.isExists())
        first.create()
        first.uuid = "instance-1"
        first.setMetadata("{\"ip\":\"10.0.0.2\"}")
        first.setPhoneUUID("phone-1")

        val second = instanceConfig()
        assertTrue(second.isExists())
        assertEquals("instance-1", second.getUUID())
        assertEquals("{\"ip\":\"10.0.0.2\"}", second.metadata)
        assertEquals("phone-1", second.getPhoneUUID())
    }

    @Test
    fun analyticsIdIsTheUserCodeOrElseThePhoneUuid() {
        instanceConfig().apply { create(); setPhoneUUID("phone-9") }
        // With no user code, the analytics id falls back to the phone uuid. Setting the code to
        // null does the same, and a code once set is returned instead.
        assertEquals("phone-9", session().getAnalyticsId())
        session().setCode(null)
        assertEquals("phone-9", session().getAnalyticsId())
        session().setCode("A12")
        assertEquals("A12", session().getAnalyticsId())
    }
}
