/*
 * Shows two cache-clearing rows and asks the user to confirm before acting on either one. A click
 * is matched to a row through the position stored in the view's tag, and then to an action through
 * the row's id. A soft delete shows a progress dialog, reads the bookmarks, loads the stored
 * editions, and deletes each one that is neither downloaded nor bookmarked. The dialog is
 * dismissed through mUIHandler when the last delete finishes or any lookup fails. A hard delete is
 * handed entirely to deleteAllContent.
 */
package com.sollario.readerui.fragment.settings

import android.view.View

import com.sollario.reader_sdk.component.content.IContentManager.IContentListListener
import com.sollario.reader_sdk.component.content.IContentManager.IContentListener
import com.sollario.reader_sdk.component.`object`.content.BaseReaderPage
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.PageCollection
import com.sollario.readerui.R
import com.sollario.readerui.component.model.SettingItem
import com.sollario.readerui.fragment.SettingsFragment

import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger

open class CacheSettingsFragment : SettingsFragment()
{
    /**
     * Rows for which createSettingItem returns null are skipped. If building a row throws, the
     * rows already added are still returned; null is returned only if the outer block fails.
     */
    override val settingsItems: List<SettingItem>?
        get()
    {
        try
        {
            val list = ArrayList<SettingItem>()
            try
            {
                createSettingItem(
                    R.id.ps_settings_softDeleteCache,
                    R.drawable.ps_ic_downloads_delete,
                    R.string.ps_settings_softDeleteCache)?.let {
                    list.add(it)
                }
                createSettingItem(
                    R.id.ps_settings_hardDeleteCache,
                    R.drawable.ps_ic_downloads_delete,
                    R.string.ps_settings_hardDeleteCache)?.let {
                    list.add(it)
                }
                list.trimToSize()
            }
            catch (e: Exception)
            { e.printStackTrace() }

            return list
        }
        catch (e: Exception)
        { e.printStackTrace() }

        return null
    }

    protected open fun handleHardDeleteCache()
    {
        try
        {
            promptUser(
                R.string.ps_settings_hardDelete_title,
                R.string.ps_settings_hardDelete_message,
                this::hardDeleteConfirmation)
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
    }

    override fun handleSettingClick(view: View?)
    {
        try
        {
            val position = view?.getTag(R.id.tag_metaPosition)
            // Tags that are missing, not an Int, or -1 are ignored. An out-of-range position
            // throws inside get and is caught below.
            if(position is Int && position != -1)
            {
                val item = mAdapter?.items?.get(position)
                if (item != null)
                {
                    // Ids that match neither row are ignored.
                    when (item.getMId())
                    {
                        R.id.ps_settings_softDeleteCache -> handleSoftDeleteCache()
                        R.id.ps_settings_hardDeleteCache -> handleHardDeleteCache()
                    }
                }
            }
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
    }

    protected open fun handleSoftDeleteCache()
    {
        try
        {
            promptUser(
                R.string.ps_settings_softDelete,
                R.string.ps_settings_softDelete_message,
                ::softDeleteConfirmation)
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
    }

    /**
     * Hard delete: everything the user has, bookmarks and downloaded editions, as "delete all".
     */
    protected open fun hardDeleteConfirmation()
    {
        deleteAllContent()
    }

    /**
     * Soft delete: the cached editions that are neither downloaded nor bookmarked. If the
     * bookmarks cannot be read nothing is deleted.
     */
    protected open fun softDeleteConfirmation()
    {
        try
        {
            createProgressDialog(getString(R.string.ps_settings_clearingCache), true)
            mProgressDialog?.show()
            mReaderManager.bookmarkManager.getAllBookmarks(object : IContentListListener<List<BaseReaderPage>> {
                override fun deliverContent(bookmarks: List<BaseReaderPage>?) {
                    // A null bookmark list counts as an empty keep set, so every stored edition
                    // that is not downloaded becomes eligible for deletion.
                    deleteCachedEditions(bookmarks?.map { it.editionGuid }?.toSet() ?: emptySet())
                }

                override fun failed(error: ContentException?) {
                    error?.printStackTrace()
                    // On a bookmark failure nothing is deleted; only the dialog is closed.
                    mUIHandler?.post { mProgressDialog?.dismiss() }
                }
            })
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
    }

    /**
     * Deletes the stored editions that are not downloaded and not in keepGuids, then closes the
     * progress dialog.
     */
    protected open fun deleteCachedEditions(keepGuids: Set<String?>)
    {
        mReaderManager.contentManager.getEditionListFromDb(false, object : IContentListListener<List<PageCollection>> {
            override fun deliverContent(editions: List<PageCollection>?) {
                // A null edition list gives an empty delete list, which takes the
                // immediate-dismiss path below.
                val toDelete = editions?.filter { !it.isDownloaded && it.editionGuid !in keepGuids } ?: emptyList()
                // The counter closes the dialog after the last callback, whether it succeeded or
                // failed. For example, with 3 editions the count goes 3→2→1→0, and the dismiss is
                // posted on the third callback. The atomic decrement gives each callback its own
                // value even if callbacks run on different threads.
                val remaining = AtomicInteger(toDelete.size)
                // With nothing to delete no callback would fire, so the dialog is dismissed here
                // instead.
                if (toDelete.isEmpty()) mUIHandler?.post { mProgressDialog?.dismiss() }
                for (edition in toDelete) {
                    mReaderManager.contentManager.deleteEdition(edition, object : IContentListener<PageCollection> {
                        override fun deliverContent(content: PageCollection?) {
                            if (remaining.decrementAndGet() < 1) mUIHandler?.post { mProgressDialog?.dismiss() }
                        }

                        override fun failed(error: ContentException?) {
                            error?.printStackTrace()
                            if (remaining.decrementAndGet() < 1) mUIHandler?.post { mProgressDialog?.dismiss() }
                        }
                    })
                }
            }

            override fun failed(error: ContentException?) {
                error?.printStackTrace()
                // If the edition list cannot be read, nothing is deleted and the dialog is closed.
                mUIHandler?.post { mProgressDialog?.dismiss() }
            }
        })
    }
}
