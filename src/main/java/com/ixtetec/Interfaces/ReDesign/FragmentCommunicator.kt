/*
 * Callback a fragment implements to receive a single string value.
 */
package com.ixtetec.Interfaces.ReDesign

interface FragmentCommunicator {
    fun passDataToFragment(someValue: String)
}
