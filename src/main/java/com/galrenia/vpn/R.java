package com.galrenia.vpn;

public final class R {
    private R() {}
}
