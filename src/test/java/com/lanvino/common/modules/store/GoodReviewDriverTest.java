package com.lanvino.common.modules.store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * When the app rater asks: only after ten starts spread over a week, never again once the user
 * answered, and a week after the user asked to be reminded.
 */
@RunWith(RobolectricTestRunner.class)
public class GoodReviewDriverTest {

    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    @Test
    public void asksAfterTenStartsOverAWeekUntilTheUserAnswers() {
        GoodReviewDriver driver = new GoodReviewDriver(RuntimeEnvironment.getApplication());
        long start = 1_000_000_000_000L;
        for (int i = 0; i < 9; i++) {
            assertFalse(driver.onMainScreenStarted(start + i * DAY));
        }
        assertTrue(driver.onMainScreenStarted(start + 9 * DAY));

        driver.handleUserAction(GoodReviewDriver.UserAction.WantsToBeReminded);
        long answered = System.currentTimeMillis();
        assertFalse(driver.onMainScreenStarted(answered + DAY));
        assertTrue(driver.onMainScreenStarted(answered + 8 * DAY));

        driver.handleUserAction(GoodReviewDriver.UserAction.Rated);
        assertFalse(driver.onMainScreenStarted(answered + 100 * DAY));
    }
}
