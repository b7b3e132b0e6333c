package com.torvitra.smsgora

/**
 * Sim.slot is zero-based; logs show it to users as slot + 1.
 */
class DeviceInfo {
    // Info about one SIM card
    data class Sim(val slot: Int, val subId: Int, val carrier: String, val number: String, val name: String)
}
