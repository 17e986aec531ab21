package com.prirador.tesseract.sim

import android.content.Context

import com.prirador.tesseract.SimStateEntry

import java.lang.ref.WeakReference

object PriradorSimStateReceiverApi {

    /**
     * Strong reference, kept until it is cleared with null.
     */
    private var onSimStateChange:((List<SimStateEntry>) -> Unit)? = null

    /**
     * Weak reference, so the listener stops being called once nothing else holds it.
     */
    private var wOnSimStateChange = WeakReference<(List<SimStateEntry>) -> Unit>(null)


    /** Sets a public listener to track sim state changes, make sure to manually clear this listener to avoid memory leaks as it holds strong reference to listener */
    fun setSimStateChangeListener(listener:((List<SimStateEntry>) -> Unit)?){
        onSimStateChange = listener
    }

    /** Sets a weak listener to track sim state changes.*/
    fun setWeakSimStateChangeListener(listener: (List<SimStateEntry>) -> Unit){
        wOnSimStateChange = WeakReference(listener)
    }

    /**
     * Holds at most two listeners. Each setter replaces its own slot and never adds to it.
     */
    internal fun getSimStateChangeListeners():List<(List<SimStateEntry>)->Unit>{
        val listeners = mutableListOf<(List<SimStateEntry>)->Unit>()
        onSimStateChange?.let { listeners.add(it) }
        wOnSimStateChange.get()?.let { listeners.add(it) }
        return listeners
    }

    fun savedEjectedSimEntries(context:Context):List<SimStateEntry>{
        return getSavedSimEjectionEntries(context)
    }
}
