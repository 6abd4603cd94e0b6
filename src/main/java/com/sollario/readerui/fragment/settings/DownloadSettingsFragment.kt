/*
 * Builds the rows for the download settings screen. The two switch rows read their starting state
 * from getEnabled under the keys "allowDownloadsOnCellular" and "allowAutoDownload", and pass
 * later changes to toggleAllowCellularDownload and toggleAllowAutoDownload. Click handling is
 * inherited from SettingsFragment.
 */
package com.sollario.readerui.fragment.settings

import com.sollario.readerui.R
import com.sollario.readerui.component.model.SettingItem
import com.sollario.readerui.fragment.SettingsFragment

import java.util.ArrayList

/**
 * Download preferences: two toggle switches and a cleanup row.
 */
open class DownloadSettingsFragment : SettingsFragment()
{
    /**
     * The list is rebuilt on every read, in the fixed order cellular, auto-download, cleanup; rows
     * that createSettingItem returns as null are left out.
     */
    override val settingsItems: List<SettingItem>?
        get()
    {
        try
        {
            val list = ArrayList<SettingItem>()
            try
            {
                // The switch state is read through getEnabled each time the list is built. Later
                // changes go to the toggleSwitchUpdateAction callback.
                createSettingItem(
                    R.id.ps_settings_allowDownloadOnCellular,
                    R.drawable.ps_ic_settings_cellular,
                    R.string.ps_settings_allowCellular,
                    displayToggleSwitch = true,
                    toggleEnabled = getEnabled("allowDownloadsOnCellular"),
                    toggleSwitchUpdateAction = ::toggleAllowCellularDownload)?.let {
                    list.add(it)
                }
                createSettingItem(
                    R.id.ps_settings_autoDownload,
                    R.drawable.ps_ic_settings_autodownload,
                    R.string.ps_settings_enableAutoDownload,
                    displayToggleSwitch = true,
                    toggleEnabled = getEnabled("allowAutoDownload"),
                    toggleSwitchUpdateAction = ::toggleAllowAutoDownload)?.let {
                    list.add(it)
                }
                // A plain row with no switch.
                createSettingItem(
                    R.id.ps_settings_downloadCleanup,
                    R.drawable.ic_delete_sweep,
                    R.string.ps_settings_downloadCleanup)?.let {
                    list.add(it)
                }

                list.trimToSize()
            }
            catch (e: Exception)
            { e.printStackTrace() }

            // If building a row throws, the rows added before it are still returned; null comes
            // back only when the outer block fails.
            return list
        }
        catch (e: Exception)
        { e.printStackTrace() }

        return null
    }
}
