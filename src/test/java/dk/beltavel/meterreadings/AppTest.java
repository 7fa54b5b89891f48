package dk.beltavel.meterreadings;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Base of the app's tests: each test gets the app as it starts, with PersistentState bound to
 * this test's Application (its static preferences would otherwise carry over between tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void bindPersistentState() throws Exception {
        Field prefs = PersistentState.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        PersistentState.initialize(RuntimeEnvironment.getApplication());
    }
}
