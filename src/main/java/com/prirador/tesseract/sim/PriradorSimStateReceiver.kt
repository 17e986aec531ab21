package com.prirador.tesseract.sim

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.prirador.tesseract.SimStateEntry

class PriradorSimStateReceiver : BroadcastReceiver(){
    override fun onReceive(context: Context?, intent: Intent?) {
        if(intent?.action != "android.intent.action.SIM_STATE_CHANGED"){
            return
        }
        val bundle = intent.extras ?: return
        // triggered when sim state changes
        context?.let {
            val simState = bundle.getString("ss").toString()
            val entry = SimStateEntry(simState,  System.currentTimeMillis())
            val oldStates = saveSimEjectionStateEntry(it, entry)
            // invoke callbacks
            PriradorSimStateReceiverApi.getSimStateChangeListeners().iterator().forEach { listener ->
                listener.invoke(oldStates)
            }
            Log.d("TESSERACT", "Sim state receiver called with state: $simState at ${System.currentTimeMillis()}")
        }
    }
}
