package com.vincent.loveselected.loveverse;

import static org.junit.Assert.assertTrue;

import com.pridalin.lovetigresse.verse.GamesActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStarts() throws Exception {
        AppHost.createProviders();
        assertTrue(RuntimeEnvironment.getApplication() instanceof KsApplication);
        GamesActivity activity = Robolectric.buildActivity(GamesActivity.class).setup().get();
        System.out.println("SENT " + UnityPlayer.sentMessages);
    }
}
