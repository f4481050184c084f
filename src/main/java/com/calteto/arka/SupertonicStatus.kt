/*
 * Five setup states of the Supertonic engine: Downloading carries a progress value and Failed
 * carries an error message.
 */
package com.calteto.arka

/** Supertonic engine installation state. */
sealed interface SupertonicStatus {
    data object NotInstalled : SupertonicStatus
    data class Downloading(val progress: Float) : SupertonicStatus
    data object Loading : SupertonicStatus
    data object Ready : SupertonicStatus
    data class Failed(val message: String) : SupertonicStatus
}
