/*
 * Declares the class ElemMatchclause, which has no fields or methods.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class ElemMatchclause
