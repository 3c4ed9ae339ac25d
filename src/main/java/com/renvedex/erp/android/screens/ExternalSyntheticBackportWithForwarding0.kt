package com.renvedex.erp.android.screens
