/*
 * Keeps the app's printer, alert, branch and theme settings in one private SharedPreferences file,
 * with a setter and getter for each key. Every call reopens the file by name through the given
 * Context, so any Context of the app reads the same values. Writes use apply, which updates the
 * in-memory values at once and saves to disk in the background. Each getter supplies a fixed
 * default when its key has never been written, and reset clears the whole file.
 */
package com.zalnonia.pro

import android.content.Context
import android.content.SharedPreferences

object AppSettingsManager {

    /**
     * Changing this name or any key below leaves previously saved values unread, and the getters
     * fall back to their defaults.
     */
    private const val PREFS_NAME = "alexissaas_settings"

    private const val KEY_PRINTER_TYPE = "printer_type"
    private const val KEY_PRINTER_ADDRESS = "printer_address"
    private const val KEY_PRINTER_NAME = "printer_name"
    private const val KEY_PAPER_WIDTH = "paper_width"

    private const val KEY_AUTO_PRINT = "auto_print"
    private const val KEY_SOUND_ENABLED = "sound_enabled"
    private const val KEY_VIBRATION_ENABLED = "vibration_enabled"
    private const val KEY_NOTIFICATIONS_ENABLED = "notifications_enabled"

    private const val KEY_LAST_BRANCH = "last_branch"

    private const val KEY_DARK_MODE = "dark_mode"

    /**
     * The lookup is repeated on every call instead of being cached, so no Context is held by this
     * object.
     */
    private fun preferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    // IMPRESORA

    fun setPrinterType(context: Context, type: String) {
        preferences(context).edit().putString(KEY_PRINTER_TYPE, type).apply()
    }

    fun getPrinterType(context: Context): String {
        // Falls back to "AUTO" when nothing is stored; the elvis only satisfies the nullable
        // return type of getString.
        return preferences(context).getString(KEY_PRINTER_TYPE, "AUTO") ?: "AUTO"
    }

    fun setPrinterAddress(context: Context, address: String) {
        preferences(context).edit().putString(KEY_PRINTER_ADDRESS, address).apply()
    }

    /**
     * Stays null until an address has been saved, and likewise for the printer name below.
     */
    fun getPrinterAddress(context: Context): String? {
        return preferences(context).getString(KEY_PRINTER_ADDRESS, null)
    }

    fun setPrinterName(context: Context, name: String) {
        preferences(context).edit().putString(KEY_PRINTER_NAME, name).apply()
    }

    fun getPrinterName(context: Context): String? {
        return preferences(context).getString(KEY_PRINTER_NAME, null)
    }

    fun setPaperWidth(context: Context, width: Int) {
        // Only 58 and 80 are accepted; for example 76 throws before anything is written, so the
        // stored width is always one of the two.
        if (width != 58 && width != 80) {
            throw IllegalArgumentException("El papel debe ser de 58 mm o 80 mm")
        }

        preferences(context).edit().putInt(KEY_PAPER_WIDTH, width).apply()
    }

    fun getPaperWidth(context: Context): Int {
        // An unset width reads as 80.
        return preferences(context).getInt(KEY_PAPER_WIDTH, 80)
    }

    // IMPRESIÓN AUTOMÁTICA

    fun setAutoPrint(context: Context, enabled: Boolean) {
        preferences(context).edit().putBoolean(KEY_AUTO_PRINT, enabled).apply()
    }

    fun isAutoPrintEnabled(context: Context): Boolean {
        // Auto print and dark mode default to off, while sound, vibration and notifications
        // default to on.
        return preferences(context).getBoolean(KEY_AUTO_PRINT, false)
    }

    // SONIDO

    fun setSoundEnabled(context: Context, enabled: Boolean) {
        preferences(context).edit().putBoolean(KEY_SOUND_ENABLED, enabled).apply()
    }

    fun isSoundEnabled(context: Context): Boolean {
        return preferences(context).getBoolean(KEY_SOUND_ENABLED, true)
    }

    // VIBRACIÓN

    fun setVibrationEnabled(context: Context, enabled: Boolean) {
        preferences(context).edit().putBoolean(KEY_VIBRATION_ENABLED, enabled).apply()
    }

    fun isVibrationEnabled(context: Context): Boolean {
        return preferences(context).getBoolean(KEY_VIBRATION_ENABLED, true)
    }

    // NOTIFICACIONES

    fun setNotificationsEnabled(context: Context, enabled: Boolean) {
        preferences(context).edit().putBoolean(KEY_NOTIFICATIONS_ENABLED, enabled).apply()
    }

    fun areNotificationsEnabled(context: Context): Boolean {
        return preferences(context).getBoolean(KEY_NOTIFICATIONS_ENABLED, true)
    }

    // SUCURSAL

    fun setLastBranch(context: Context, branchId: Long) {
        preferences(context).edit().putLong(KEY_LAST_BRANCH, branchId).apply()
    }

    fun getLastBranch(context: Context): Long {
        // Returns 0 when no branch was saved, so a stored 0 cannot be told apart from an unset
        // value.
        return preferences(context).getLong(KEY_LAST_BRANCH, 0L)
    }

    // MODO OSCURO

    fun setDarkMode(context: Context, enabled: Boolean) {
        preferences(context).edit().putBoolean(KEY_DARK_MODE, enabled).apply()
    }

    fun isDarkModeEnabled(context: Context): Boolean {
        return preferences(context).getBoolean(KEY_DARK_MODE, false)
    }

    fun reset(context: Context) {
        // Removes every key in the file, so each getter returns its default again.
        preferences(context).edit().clear().apply()
    }
}
