/*
 * Application subclass whose startup only runs the default Application initialization.
 */
package com.prideza.gpsnap

import android.app.Application

class App : Application() {

    companion object {}

    override fun onCreate() {
        super.onCreate()
    }
}
