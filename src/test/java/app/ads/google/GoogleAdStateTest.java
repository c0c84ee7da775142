/*
 * Drives GoogleAdState's initialize, load and show calls under Robolectric and checks the
 * GoogleResult codes each one reports to its callback. RewardedAd.fill registers an ad for a unit,
 * so only a filled unit loads with code 0.
 */
package app.ads.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.pridalin.core.isolate.admob.GoogleRewardData;
import com.pridalin.lovetigresse.common.entity.GoogleResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GoogleAdStateTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets its own activity and an
     * empty results list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<GoogleResult> results = new ArrayList<>();

    /**
     * Drains the main looper first, so any callback queued there has run before the codes are
     * collected.
     */
    private List<Integer> codes() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> codes = new ArrayList<>();
        for (GoogleResult r : results) codes.add(r.getCode());
        return codes;
    }

    @Test
    public void initializeReportsSuccessWithTheAdapterStatuses() {
        GoogleAdState.initialize(activity, results::add);
        assertEquals(List.of(0), codes());
        assertEquals(new GoogleResult(0, "success", Collections.emptyList()), results.get(0));
    }

    @Test
    public void loadFailsAsNoFillUnlessAnAdIsGivenForTheUnit() {
        GoogleAdState.loadRewardedAd(activity, "unit-a", results::add);
        // A unit with no fill reports code 2, still names the unit in its data, and leaves
        // rewardedAd unset.
        assertEquals(List.of(2), codes());
        assertEquals("unit-a", ((GoogleRewardData) results.get(0).getData()).getAdUnitId());
        assertNull(GoogleAdState.rewardedAd);

        RewardedAd.fill("unit-b", "coins", 10);
        // After fill, the same call reports 0 with the reward type and amount given to fill, and
        // keeps the ad in rewardedAd.
        GoogleAdState.loadRewardedAd(activity, "unit-b", results::add);
        assertEquals(List.of(2, 0), codes());
        GoogleRewardData data = (GoogleRewardData) results.get(1).getData();
        assertEquals("unit-b coins 10", data.getAdUnitId() + " " + data.getRewardItemType() + " " + data.getRewardItemAmount());
        assertEquals("unit-b", GoogleAdState.rewardedAd.getAdUnitId());
    }

    @Test
    public void showReportsShownImpressionDismissedThenFailsWithNoAdLoaded() {
        RewardedAd.fill("unit-c", "gems", 5);
        // The load's own result is discarded; the codes call below only runs the looper, so the
        // load completes before the show.
        GoogleAdState.loadRewardedAd(activity, "unit-c", r -> { });
        codes();
        GoogleAdState.showRewardedAD(activity, "unit-c", results::add);
        // Showing reports 5, 4 and 6 (shown, impression, dismissed), and the dismissal result
        // carries the reward type.
        assertEquals(List.of(5, 4, 6), codes());
        assertEquals("gems", ((GoogleRewardData) results.get(2).getData()).getRewardItemType());

        GoogleAdState.showRewardedAD(activity, "unit-c", results::add);
        // The first show leaves no ad loaded, so a second show reports 2.
        assertEquals(List.of(5, 4, 6, 2), codes());
    }
}
