/*
 * Registers CustomFileShare with React Native so JavaScript can reach it; the package supplies
 * native modules only and no view managers.
 */
package com.brirelor.bridges

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import java.util.Arrays

class CustomFileSharePackage : ReactPackage {

    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<out View?, out ReactShadowNode<*>?>?> {
        return mutableListOf()
    }

    /**
     * A new CustomFileShare is built for each React context passed in.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {

        return Arrays.asList<NativeModule>(
            CustomFileShare(reactContext)
        )
    }
}
