package com.vincent.loveselected.loveverse;

import static com.vincent.loveselected.loveverse.TestApp.awaitSent;
import static com.vincent.loveselected.loveverse.TestApp.until;
import static org.junit.Assert.assertTrue;

import app.backend.Backend;
import app.lag.LagPlugin;

import com.galleza.common.apm.apmcore.IKApm;
import com.galleza.common.apm.apmcore.base.plugin.BasePlugin.PluginState;
import com.galleza.common.apm.apmsla.SlaInterceptor;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The start command's path with its example commands: the app reaches the local backend (domain list, service
 * info, tracker, log upload, APM config, DNS config) and the engine gets the domains, the App server being the backend,
 * and the IPs that the DNS optimisation chose.
 */
// instrumentedPackages here only gives this run a sandbox of its own: a fresh process, as the start command has,
// not one whose statics other tests' apps have set.
@Config(instrumentedPackages = "app.backend")
public class AppStartCommandTest extends AppStart {
    @Test
    @Override
    public void start() throws Exception {
        start("start/commands.json", 2);
        for (String request : new String[]{"GET /prokH47lNINn6285mX6/kisses.text", "GET /api/v2/base/serviceinfo/info", "PUT /upload/",
                "GET /time/getconfig?"}) {
            assertTrue(request, backend.received.stream().anyMatch(r -> r.startsWith(request)));
        }
        assertTrue(backend.received.stream().anyMatch(r -> r.startsWith("POST /log/upload") && r.contains("game_level_start")));
        assertTrue(UnityPlayer.sentMessages.stream().anyMatch(m -> m.contains("\"methodName\":\"InitUrl\"") && m.contains(backend.url())));
        // The APM config (asked for at "//api/cfg/config") turns the APM on, with its SLA paths and lag detection.
        until(() -> String.valueOf(SlaInterceptor.allowedPaths.get()).contains(Backend.SLA_PATH)
                && IKApm.INSTANCE.getPlugin(LagPlugin.class).state.get() == PluginState.Started, "APM config not applied");
        awaitSent(1, "OptimalIP", "127.0.0.1");
    }
}
