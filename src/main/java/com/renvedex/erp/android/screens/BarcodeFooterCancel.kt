package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun BarcodeFooterCancel(close:()->Unit,enabled:Boolean){
    OutlinedButton(
        onClick=close,
        enabled=enabled,
        modifier=Modifier.height(48.dp),
        shape=RoundedCornerShape(8.dp),
        contentPadding=PaddingValues(horizontal=16.dp,vertical=0.dp)
    ){Text("Cancel")}
}
