/*
 * Records SIM state change broadcasts in private shared preferences and passes the stored history
 * to registered listeners. On each SIM_STATE_CHANGED intent the receiver stamps a SimStateEntry
 * with the current time and merges it into storage through saveSimEjectionStateEntry. It then
 * hands the merged list to each listener that PriradorSimStateReceiverApi returns. Entries are
 * stored as a string set of "state-millis" values under one key, and getSavedSimEjectionEntries
 * parses that set back.
 */
@file:JvmName("PriradorSimStateReceiverKt")

package com.prirador.tesseract.sim

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.prirador.tesseract.SimStateEntry

class PriradorSimStateReceiver : BroadcastReceiver(){
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or any other action is ignored.
        if(intent?.action != "android.intent.action.SIM_STATE_CHANGED"){
            return
        }
        val bundle = intent.extras ?: return
        // triggered when sim state changes
        context?.let {
            // If the state extra is missing, toString turns it into the text "null", and an entry
            // is still stored.
            val simState = bundle.getString("ss").toString()
            val entry = SimStateEntry(simState,  System.currentTimeMillis())
            // The returned list holds the new entry first, followed by the stored entries in set
            // order, unsorted.
            val oldStates = saveSimEjectionStateEntry(it, entry)
            // invoke callbacks
            PriradorSimStateReceiverApi.getSimStateChangeListeners().iterator().forEach { listener ->
                listener.invoke(oldStates)
            }
            Log.d("TESSERACT", "Sim state receiver called with state: $simState at ${System.currentTimeMillis()}")
        }
    }
}

const val PREF_NAME = "prirador_shared_pref_store"

const val SIM_EJECTION_ENTRY_KEY = "prirador_sim_ejection_states_time_key_94"

fun getSavedSimEjectionEntries(context: Context):List<SimStateEntry>{
    val preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    val states = preferences.getStringSet(SIM_EJECTION_ENTRY_KEY, emptySet()) ?: emptySet()
    // split
    val oldEntries = mutableListOf<SimStateEntry>()
    states.iterator().forEach {
        // A value whose state part contains a dash splits into more than two parts and is skipped
        // silently, as is a value whose time part does not parse as a Long.
        val split = it.split("-")
        if(split.size == 2){
            val state = split[0]
            val millis = try {
                split[1].toLong()
            }catch (pe:Exception){
                return@forEach
            }

            val entry = SimStateEntry(state, millis)
            oldEntries.add(entry)
        }
    }
    // Sorts newest first, so stored times 200 and 500 come back as 500, then 200.
    if(oldEntries.size>1){
        oldEntries.sortByDescending {
            it.transactionTime
        }
    }
    return oldEntries
}

internal fun saveSimEjectionStateEntry(context:Context, simStateEntry: SimStateEntry):List<SimStateEntry>{

    val preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    val states = preferences.getStringSet(SIM_EJECTION_ENTRY_KEY, emptySet()) ?: emptySet()
    val oldEntries = mutableListOf<SimStateEntry>(simStateEntry)
    states.iterator().forEach {
        val split = it.split("-")
        if(split.size == 2){
            val state = split[0]
            val millis = try {
                split[1].toLong()
            }catch (pe:Exception){
                return@forEach
            }

            val entry = SimStateEntry(state, millis)
            oldEntries.add(entry)
        }
    }
    // Because the entries are rebuilt as a set, identical state-time pairs collapse into one
    // stored value.
    val newStates = mutableSetOf<String>()
    oldEntries.iterator().forEach { entry ->
        val state = entry.state
        val millis = entry.transactionTime
        val joined = "$state-$millis"
        newStates.add(joined)
    }
    with(preferences.edit()){
        putStringSet(SIM_EJECTION_ENTRY_KEY, newStates)
        apply()
    }
    return oldEntries
}
