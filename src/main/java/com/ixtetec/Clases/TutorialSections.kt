/*
 * Immutable record of three strings describing one tutorial section, compared by value.
 */
package com.ixtetec.Clases

data class TutorialSections(val sectionImage:String, val sectionTitle:String, val sectionDescription:String)
