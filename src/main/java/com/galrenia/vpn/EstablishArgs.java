/*
 * Holds the arguments of the establish command: tunnel MTU, DNS servers and packages kept outside
 * the VPN, starting at 1500, two resolvers and an empty exclusion list until the setters replace
 * them.
 */
package com.galrenia.vpn;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class EstablishArgs {

    private int mtu = 1500;
    private String[] dns = new String[]{"1.1.1.1", "8.8.8.8"};
    private String[] excluded = new String[0];

    public final String[] getDns() {
        return this.dns;
    }

    public final String[] getExcluded() {
        return this.excluded;
    }

    public final int getMtu() {
        return this.mtu;
    }

    public final void setDns(String[] dns) {
        this.dns = dns;
    }

    public final void setExcluded(String[] excluded) {
        this.excluded = excluded;
    }

    public final void setMtu(int mtu) {
        this.mtu = mtu;
    }
}
