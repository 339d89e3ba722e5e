/*
 * Checks that AppSettingsManager keeps what its setters write, that paper width accepts only 58 or
 * 80, and that reset restores every default. Settings are stored per application context, and the
 * defaults test expects a store with nothing written yet.
 */
package com.zalnonia.pro

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppSettingsManagerTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun printerSettingsAreKeptAndWidthIsOnly58Or80() {
        AppSettingsManager.setPrinterType(context, "BLUETOOTH")
        AppSettingsManager.setPrinterAddress(context, "00:11:22:33:44:55")
        AppSettingsManager.setPrinterName(context, "PT-210")
        AppSettingsManager.setPaperWidth(context, 58)

        assertEquals("BLUETOOTH", AppSettingsManager.getPrinterType(context))
        assertEquals("00:11:22:33:44:55", AppSettingsManager.getPrinterAddress(context))
        assertEquals("PT-210", AppSettingsManager.getPrinterName(context))
        // 57, 0 and 110 are each rejected with IllegalArgumentException, and the width still reads
        // 58 afterwards, so a rejected call leaves the stored value as it was.
        for (width in listOf(57, 0, 110)) {
            assertThrows(IllegalArgumentException::class.java) { AppSettingsManager.setPaperWidth(context, width) }
        }
        assertEquals(58, AppSettingsManager.getPaperWidth(context))
    }

    @Test
    fun preferencesHaveDefaultsAndResetBringsThemBack() {
        // Reads the nine settings in a fixed order so that one list comparison covers them all;
        // the defaults line up by position, e.g. the sixth is the last branch with 0L and the
        // eighth is the printer address, which reads null until set.
        fun settings() = listOf(
            AppSettingsManager.isAutoPrintEnabled(context),
            AppSettingsManager.isSoundEnabled(context),
            AppSettingsManager.isVibrationEnabled(context),
            AppSettingsManager.areNotificationsEnabled(context),
            AppSettingsManager.isDarkModeEnabled(context),
            AppSettingsManager.getLastBranch(context),
            AppSettingsManager.getPrinterType(context),
            AppSettingsManager.getPrinterAddress(context),
            AppSettingsManager.getPaperWidth(context)
        )
        val defaults = listOf(false, true, true, true, false, 0L, "AUTO", null, 80)
        assertEquals(defaults, settings())

        AppSettingsManager.setAutoPrint(context, true)
        AppSettingsManager.setSoundEnabled(context, false)
        AppSettingsManager.setVibrationEnabled(context, false)
        AppSettingsManager.setNotificationsEnabled(context, false)
        AppSettingsManager.setDarkMode(context, true)
        AppSettingsManager.setLastBranch(context, 42L)
        AppSettingsManager.setPrinterType(context, "USB")
        AppSettingsManager.setPrinterAddress(context, "00:11:22:33:44:55")
        AppSettingsManager.setPaperWidth(context, 58)
        assertEquals(listOf(true, false, false, false, true, 42L, "USB", "00:11:22:33:44:55", 58), settings())

        // Every value set above differs from its default, so matching the defaults here shows that
        // reset cleared each setting rather than one happening to match.
        AppSettingsManager.reset(context)
        assertEquals(defaults, settings())
    }
}
