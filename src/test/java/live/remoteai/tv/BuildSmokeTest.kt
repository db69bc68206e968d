package live.remoteai.tv

import android.graphics.BitmapFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BuildSmokeTest {
    @Test fun resources() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("Remote AI", app.getString(R.string.app_name))
        assertNotNull(BitmapFactory.decodeResource(app.resources, R.drawable.remote_ai_hero))
    }
}
