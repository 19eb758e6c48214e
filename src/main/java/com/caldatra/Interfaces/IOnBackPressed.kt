/*
 * Declares a single back-press hook whose implementations return a Boolean to the caller.
 */
package com.caldatra.Interfaces

interface IOnBackPressed {
    fun onBackPressed(): Boolean
}
