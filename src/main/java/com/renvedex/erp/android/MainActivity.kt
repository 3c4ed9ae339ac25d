/*
 * Hosts the Compose UI: one ErpViewModel, kept by viewModels() across configuration changes, is
 * handed to ErpApp inside RenveDexTheme.
 */
package com.renvedex.erp.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.renvedex.erp.designsystem.RenveDexTheme

class MainActivity : ComponentActivity() {
    private val model: ErpViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { RenveDexTheme { ErpApp(model) } }
    }

    override fun onResume() {
        super.onResume()
        // Resuming before an identity is set skips the refresh.
        if (model.identity != null) model.refresh()
    }
}
