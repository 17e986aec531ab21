/*
 * Builds a JSONObject that describes the active network transport and the device's SIM cards. When
 * READ_PHONE_STATE is granted, getAvailableSimCardDetails lists every active subscription.
 * Otherwise it falls back to getDefaultSimCardDetails, which reads only the single SIM that
 * TelephonyManager exposes. Both paths start with currentTransportType from getNetworkType and
 * store isSimInserted and isMobileNetworkEnabled as the strings "true" or "false", with carrier
 * entries placed in a carriers array.
 */
package com.prirador.tesseract.sim

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log

import androidx.core.app.ActivityCompat

import com.prirador.tesseract.LOG_TAG

import org.json.JSONArray
import org.json.JSONObject

class SimDetailProvider(val context: Context) {

    private fun getNetworkType():String{
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Without an active network or its capabilities, this same fallback text is returned in
        // place of a transport name.
        val network = connectivityManager.activeNetwork ?: return "No internet connection"
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return "No internet connection"
        // The checks run in a fixed order, so a network that reports both WiFi and cellular
        // transports yields "WiFi".
        val type = if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)){
            "WiFi"
        }else if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)){
            "Ethernet"
        }else if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)){
            "Mobile Data"
        }else if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)){
            "LoWPAN"
        }else{
            "Unknown"
        }
        return type
    }

    fun getAvailableSimCardDetails():JSONObject{
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val subscriptionManager =context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // permission not granted so get the default sim
            return getDefaultSimCardDetails()
        }

        val result = JSONObject()

        val type = getNetworkType()
        result.put("currentTransportType", type)

        val subscriptionInfoList = subscriptionManager.activeSubscriptionInfoList
        // A null or empty list reports no SIM and leaves out both carriers and
        // isMobileNetworkEnabled.
        if(subscriptionInfoList == null || subscriptionInfoList.isEmpty()){
            result.put("isSimInserted", "false")
            return result
        }

        result.put("isSimInserted", "true")
        val carrierArray = JSONArray()

        subscriptionInfoList.iterator().forEach {
            if(it!=null){
                val carrierName = it.carrierName
                val countryIso = it.countryIso
                // This key is written inside the loop, so it appears only when at least one
                // non-null subscription exists, and each pass overwrites it with the same
                // device-wide value.
                result.put("isMobileNetworkEnabled", telephonyManager.isDataEnabled.toString())
                val carrierJsonObject = JSONObject()
                carrierJsonObject.put("carrierName", carrierName)
                carrierJsonObject.put("isoCountryCode", countryIso)
                // MNC and MCC strings are read only on API 31 and above, so on older devices the
                // carrier entries lack these keys.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    it.mncString?.let { mnc->
                        carrierJsonObject.put("mobileNetworkCode", mnc)
                    }
                    it.mccString?.let { mcc->
                        carrierJsonObject.put("mobileCountryCode", mcc)
                    }
                }
                carrierArray.put(carrierJsonObject)
            }
        }
        result.put("carriers", carrierArray)
        return result
    }


    private fun getDefaultSimCardDetails():JSONObject{
        val result = JSONObject()
        val type = getNetworkType()
        result.put("currentTransportType", type)

        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // Any state other than ready reports no SIM and adds neither carriers nor
        // isMobileNetworkEnabled.
        if(telephonyManager.simState==TelephonyManager.SIM_STATE_READY){

            val carrier:String = telephonyManager.networkOperatorName ?: ""
            val country:String = telephonyManager.simCountryIso ?: ""
            val simOperator:String = telephonyManager.simOperator ?: ""

            result.put("isMobileNetworkEnabled", telephonyManager.isDataEnabled.toString())
            result.put("isSimInserted", "true")

            val carrierJsonArray = JSONArray()

            try {
                val carrierJsonObject = JSONObject()
                carrierJsonObject.put("carrierName", carrier)
                carrierJsonObject.put("isoCountryCode", country)
                // simOperator joins a three-digit country code and the network code, so "12345"
                // gives an mcc of "123" and an mnc of "45". A value shorter than three characters
                // throws here; the error is logged and carriers stays an empty array.
                val mnc = simOperator.substring(3)
                carrierJsonObject.put("mobileNetworkCode", mnc)
                val mcc = simOperator.substring(0, 3)
                carrierJsonObject.put("mobileCountryCode", mcc)
                carrierJsonArray.put(carrierJsonObject)
            }catch (exception:Exception){
                Log.d(LOG_TAG, "Error while getting default sim state", exception)
            }
            result.put("carriers", carrierJsonArray)
        }else{
            result.put("isSimInserted", "false")
        }
        return result
    }
}
