/*
 * Checks that the view-binding classes inflate their layouts under the app theme and find their
 * views by id. It also checks that bind() fails with a message naming the first required view it
 * cannot find. Each binding is inflated with one themed inflater, and the found views are compared
 * with their resource ids or their expected roots.
 */
package com.ixbelor.pro.databinding

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.test.core.app.ApplicationProvider
import com.ixbelor.pro.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    /**
     * Layouts are inflated with AppTheme applied, so the theme attributes they use resolve against
     * this theme.
     */
    private val context = ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.AppTheme)
    private val inflater = LayoutInflater.from(context)

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun everyBindingInflatesItsLayout() {
        assertEquals(R.id.title, ItemSearchBinding.inflate(inflater).title.id)
        assertEquals(R.id.suggestion_title, ItemSuggestionBinding.inflate(inflater).suggestionTitle.id)
        val parent = FrameLayout(context)
        // The assertion requires root to be the given parent itself, so this layout's views are
        // added directly into parent.
        assertSame(parent, SearchBarBinding.inflate(inflater, parent).root)
        MenuTextBinding.inflate(inflater)
        val miniPlayer = MiniPlayerBinding.inflate(inflater)
        // The mini player's root view and its container field are the same object.
        assertSame(miniPlayer.root, miniPlayer.container)
        assertEquals(R.id.player_progress_bar, PlayerBigNotificationBinding.inflate(inflater).playerProgressBar.id)
        assertEquals(R.id.player_song_name, PlayerSmallNotificationBinding.inflate(inflater).playerSongName.id)
        assertEquals(R.id.drawer_layout, ActivityMainBinding.inflate(inflater).drawerLayout.id)
    }

    @Test
    fun bindNamesTheFirstMissingView() {
        val view = RelativeLayout(context)
        view.addView(ImageView(context).apply { id = R.id.search_icon })
        // The layout holds only search_icon, so bind() stops at suggestion_title, and the message
        // gives its full resource name.
        val error = runCatching { ItemSuggestionBinding.bind(view) }.exceptionOrNull()!!
        assertEquals("Missing required view with ID: com.ixbelor.pro:id/suggestion_title", error.message)
    }
}
