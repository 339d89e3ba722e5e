package com.zalnonia.pro

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppSettingsManagerTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun printerSettingsAreKeptAndWidthIsOnly58Or80() {
        assertEquals("AUTO", AppSettingsManager.getPrinterType(context))
        assertEquals(80, AppSettingsManager.getPaperWidth(context))

        AppSettingsManager.setPrinterType(context, "BLUETOOTH")
        AppSettingsManager.setPrinterAddress(context, "00:11:22:33:44:55")
        AppSettingsManager.setPrinterName(context, "PT-210")
        AppSettingsManager.setPaperWidth(context, 58)

        assertEquals("BLUETOOTH", AppSettingsManager.getPrinterType(context))
        assertEquals("00:11:22:33:44:55", AppSettingsManager.getPrinterAddress(context))
        assertEquals("PT-210", AppSettingsManager.getPrinterName(context))
        assertEquals(58, AppSettingsManager.getPaperWidth(context))

        for (width in listOf(57, 0, 110)) {
            try {
                AppSettingsManager.setPaperWidth(context, width)
                throw AssertionError("width $width accepted")
            } catch (e: IllegalArgumentException) {
                assertEquals(58, AppSettingsManager.getPaperWidth(context))
            }
        }
    }

    @Test
    fun preferencesHaveDefaultsAndResetBringsThemBack() {
        fun assertDefaults() {
            assertFalse(AppSettingsManager.isAutoPrintEnabled(context))
            assertTrue(AppSettingsManager.isSoundEnabled(context))
            assertTrue(AppSettingsManager.isVibrationEnabled(context))
            assertTrue(AppSettingsManager.areNotificationsEnabled(context))
            assertFalse(AppSettingsManager.isDarkModeEnabled(context))
            assertEquals(0L, AppSettingsManager.getLastBranch(context))
            assertEquals("AUTO", AppSettingsManager.getPrinterType(context))
            assertNull(AppSettingsManager.getPrinterAddress(context))
            assertNull(AppSettingsManager.getPrinterName(context))
            assertEquals(80, AppSettingsManager.getPaperWidth(context))
        }
        assertDefaults()

        AppSettingsManager.setAutoPrint(context, true)
        AppSettingsManager.setSoundEnabled(context, false)
        AppSettingsManager.setVibrationEnabled(context, false)
        AppSettingsManager.setNotificationsEnabled(context, false)
        AppSettingsManager.setDarkMode(context, true)
        AppSettingsManager.setLastBranch(context, 42L)
        AppSettingsManager.setPrinterAddress(context, "00:11:22:33:44:55")
        AppSettingsManager.setPaperWidth(context, 58)

        assertTrue(AppSettingsManager.isAutoPrintEnabled(context))
        assertFalse(AppSettingsManager.isSoundEnabled(context))
        assertFalse(AppSettingsManager.isVibrationEnabled(context))
        assertFalse(AppSettingsManager.areNotificationsEnabled(context))
        assertTrue(AppSettingsManager.isDarkModeEnabled(context))
        assertEquals(42L, AppSettingsManager.getLastBranch(context))

        AppSettingsManager.reset(context)
        assertDefaults()
    }
}
