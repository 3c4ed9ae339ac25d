package com.renvedex.erp.designsystem;

public final class R {
    private R() {
    }
}
