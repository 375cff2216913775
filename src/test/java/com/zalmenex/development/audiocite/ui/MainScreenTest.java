package com.zalmenex.development.audiocite.ui;

import static com.zalmenex.development.audiocite.AppHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmenex.development.audiocite.AppHost;
import com.zalmenex.development.audiocite.Genre;
import com.zalmenex.development.audiocite.Genres;
import com.zalmenex.development.audiocite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startShowsTabsGenresAndDrawerScreens() throws Exception {
        final MainActivity activity = AppHost.launch().get();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals(activity.getText(R.string.tab_featured), tabs.getTabAt(0).getText());
        assertEquals(activity.getText(R.string.tab_genres), tabs.getTabAt(1).getText());
        assertEquals(activity.getText(R.string.tab_mybooks), tabs.getTabAt(2).getText());

        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
        idleUntil("genres", () -> activity.findViewById(R.id.genres_view) != null
                && ((RecyclerView) activity.findViewById(R.id.genres_view)).getChildCount() > 0);
        RecyclerView genres = activity.findViewById(R.id.genres_view);
        List<Genre> all = Genres.getAllGenres();
        assertEquals(all.size(), genres.getChildCount());
        for (int i = 0; i < all.size(); i++) {
            assertEquals(all.get(i).getTitle(), ((TextView) genres.getChildAt(i).findViewById(R.id.genre_title)).getText().toString());
            ImageView artwork = genres.getChildAt(i).findViewById(R.id.genre_artwork);
            assertNotNull(((BitmapDrawable) artwork.getDrawable()).getBitmap());
        }

        genres.getChildAt(0).findViewById(R.id.genre_view).performClick();
        idleUntil("genre list", () -> activity.findViewById(R.id.books_view) != null && activity.findViewById(R.id.genres_view) == null);
        assertEquals("Romans", activity.getTitle().toString());
        assertEquals(Arrays.asList("Les Misérables", "Notre-Dame de Paris"), AppHost.titles(AppHost.bookList(activity)));

        NavigationView nav = activity.findViewById(R.id.nav_drawer_view);
        nav.getMenu().performIdentifierAction(R.id.settings_menu_item, 0);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(OverlappingActivity.class.getName(), settings.getComponent().getClassName());
        OverlappingActivity overlapping = Robolectric.buildActivity(OverlappingActivity.class, settings).setup().get();
        AppHost.idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) overlapping.getSupportFragmentManager()
                .findFragmentById(R.id.overlapping_activity_fragment_container);
        SwitchPreferenceCompat wifiOnly = (SwitchPreferenceCompat) fragment.findPreference("pref_download_wifi_only");
        assertTrue(wifiOnly.isChecked());
        assertTrue(AppHost.shows(overlapping, activity.getString(R.string.pref_download_wifi_only_title)));

        nav.getMenu().performIdentifierAction(R.id.nav_credits, 0);
        Intent credits = shadowOf(activity).getNextStartedActivity();
        OverlappingActivity creditsActivity = Robolectric.buildActivity(OverlappingActivity.class, credits).setup().get();
        AppHost.idle();
        assertTrue(creditsActivity.getSupportFragmentManager().findFragmentById(R.id.overlapping_activity_fragment_container)
                instanceof CreditsViewOverlappingFragment);
        assertEquals(activity.getString(R.string.credits_menu_item), creditsActivity.getTitle().toString());
    }
}
