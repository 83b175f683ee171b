package pl.gov.tornetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.gov.tornetix.pages.LanguagesPage;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        AppHost.resetEventBus();
    }

    @Test
    public void firstRunEndsOnTheLanguagePageAfterTheSplash() {
        MainActivity main = AppHost.launch().get();

        Fragment page = AppHost.page(main);
        assertTrue(page instanceof LanguagesPage);
        LinearLayout buttons = page.getView().findViewById(R.id.page_language_buttons_container);
        assertEquals(5, buttons.getChildCount());
        assertEquals("English", ((TextView) buttons.getChildAt(1)).getText().toString());
        assertEquals("Welcome", ((TextView) main.findViewById(R.id.top_bar_title)).getText().toString());
    }
}
