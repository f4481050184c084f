package com.calteto.arka.core;

public final class R {
    private R() {}
}
