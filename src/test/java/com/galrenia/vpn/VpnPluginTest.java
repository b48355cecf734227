package com.galrenia.vpn;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VpnPluginTest {

    @Test
    public void statusWithNoServiceIsNotRunning() {
        VpnPlugin plugin = new VpnPlugin(Robolectric.buildActivity(Activity.class).setup().get());
        JSObject[] result = new JSObject[1];
        plugin.status(new Invoke("{}", (data, message, code) -> result[0] = data));
        assertEquals("{\"running\":false,\"revoked\":false}", result[0].toString());
    }
}
