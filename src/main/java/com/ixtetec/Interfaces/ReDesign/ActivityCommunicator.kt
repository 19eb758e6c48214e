/*
 * Callback a host activity implements to receive a string value.
 */
package com.ixtetec.Interfaces.ReDesign

interface ActivityCommunicator {
    fun passDataToActivity(someValue: String)
}
