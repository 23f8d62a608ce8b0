package com.melvotix.vpn

import android.net.VpnService

/**
 * JNI-обёртка над нативным движком; библиотека загружается при создании экземпляра.
 */
class LocalEngine {

    init {
        // Runs per instance; a missing library throws UnsatisfiedLinkError here, before any
        // external call can run.
        System.loadLibrary("melvotix-local")
    }

    external fun start(service: VpnService, mode: Int): Boolean
    external fun isAlive(): Boolean
    external fun stop()
    external fun resetNetwork()
    external fun counters(): LongArray
}
