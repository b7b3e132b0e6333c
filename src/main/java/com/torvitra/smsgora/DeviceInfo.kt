package com.torvitra.smsgora

import android.content.Context
import android.telephony.SubscriptionManager

/**
 * Sim.slot is zero-based; logs show it to users as slot + 1.
 */
class DeviceInfo {
    // Info about one SIM card
    data class Sim(val slot: Int, val subId: Int, val carrier: String, val number: String, val name: String)
}

/** The active SIM cards; empty when reading them is refused. */
@Suppress("DEPRECATION")
fun sims(ctx: Context): List<DeviceInfo.Sim> = try {
    ctx.getSystemService(SubscriptionManager::class.java)?.activeSubscriptionInfoList.orEmpty().map {
        DeviceInfo.Sim(it.simSlotIndex, it.subscriptionId, it.carrierName?.toString().orEmpty(),
            it.number.orEmpty(), it.displayName?.toString().orEmpty())
    }
} catch (e: SecurityException) {
    emptyList()
}
