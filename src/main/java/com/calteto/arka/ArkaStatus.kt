/*
 * Four assistant states, each carrying an Indonesian label string.
 */
package com.calteto.arka

enum class ArkaStatus(val label: String) {
    IDLE("STANDBY"), LISTENING("MENDENGAR"), THINKING("BERPIKIR"), SPEAKING("BERBICARA")
}
