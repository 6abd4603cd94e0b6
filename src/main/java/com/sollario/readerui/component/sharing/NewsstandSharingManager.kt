/*
 * Shares a reader page, popup page or search result through the inherited share call, and attaches
 * a downloaded page image when one can be found. sharePage builds the title, the share link and an
 * image URL, then hands them to downloadImageThenShare. That method fetches the image bytes,
 * writes them as a JPEG in the external cache and shares a FileProvider URI for that file.
 * Exceptions at each step are printed and swallowed, so a failure ends the flow without a share
 * and without telling the caller.
 */
package com.sollario.readerui.component.sharing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.text.TextUtils

import androidx.core.content.FileProvider

import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.`object`.content.BaseContent
import com.sollario.reader_sdk.component.`object`.content.BaseReaderPage
import com.sollario.reader_sdk.component.`object`.content.ByteContent
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.PopupPage
import com.sollario.reader_sdk.component.`object`.content.SearchResult
import com.sollario.reader_sdk.component.sharing.PSSharingManager
import com.sollario.readerui.R

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

open class NewsstandSharingManager : PSSharingManager() {

    /**
     * Picks the image endpoint by the content's runtime type, and the first branch that matches
     * wins. Any other type, null content or an exception gives null, which later means a share
     * without an image.
     */
    protected open fun getImageUrl(content: BaseContent?, height: String?): Uri? {
        try {
            if (content is PopupPage) {
                // A non-empty thumbnail URL is used as is. Only when it is null or empty does the
                // code fall back to the page JPEG endpoint for the page id.
                return if (!TextUtils.isEmpty(content.thumbnailUrl)) {
                    Uri.parse(content.thumbnailUrl)
                } else {
                    ReaderManager.getInstance().getEndpointManager().getPageJpgEndpoint(content.pageId)
                }
            } else if (content is BaseReaderPage) {
                return ReaderManager.getInstance().getEndpointManager().getImageByPnumEndpoint(content.editionGuid, content.getDisplayName(), height)
            } else if (content is SearchResult) {
                return ReaderManager.getInstance().getEndpointManager().getImageByPnumEndpoint(content.id, content.getPageNum().toString(), height)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Does nothing for null content. The page number, title, link and image URL are all built
     * before the asynchronous download starts.
     */
    open fun sharePage(activity: Context, content: BaseContent?, publicationName: String, editionGuid: String, editionTitle: String) {
        if (content != null) {
            try {
                // Stays 1 for content that is neither a reader page nor a search result, so such
                // content is linked to the first page of the edition.
                var pNum = 1
                if (content is BaseReaderPage) {
                    pNum = content.getPageNum()
                } else if (content is SearchResult) {
                    pNum = content.getPageNum()
                }

                // For example, publication Daily, edition Monday and display name 12 give "Daily,
                // Monday - <prefix> 12", where the prefix comes from the string resource.
                val title = publicationName + ", " + editionTitle + " - " + activity.getString(R.string.ps_prefixes_library_page) + " " + content.displayName

                val shareLink = ReaderManager.getInstance().getEndpointManager().getShareLink(editionGuid, pNum).toString()

                val imageUrl = getImageUrl(content, activity.resources.getDimensionPixelSize(R.dimen.ps_urls_thumbnails_imageHeight).toString())

                // The name becomes the cached file name. Two shares with the same id therefore
                // write the same file, and all content without an id shares the file named image.
                var name: String
                if (content.id != null) {
                    name = content.id!!
                } else {
                    name = "image"
                }
                downloadImageThenShare(activity, imageUrl, title, shareLink, name)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    protected open fun downloadImageThenShare(activity: Context, imageUrl: Uri?, title: String, shareLink: String, imageName: String) {
        try {
            // Sharing happens inside the download callback, after this method has returned. If the
            // download fails, the bytes do not decode or the image cannot be written, nothing is
            // shared.
            if (imageUrl != null) {
                ReaderManager.getInstance().getImageManager().downloadImage(activity, imageUrl.toString(), object : IContentManager.IContentListener<ByteContent?> {
                    override fun deliverContent(content: ByteContent?) {
                        if (content != null) {
                            try {
                                val bytes = content.getContent()
                                // decodeByteArray gives null for bytes it cannot decode, and a
                                // null bitmap skips the share below.
                                val bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                                if (bm != null) {
                                    // save the image to the external cache so it can be shared
                                    val pictureFile: File = File(activity.getExternalCacheDir()?.toString() + "/" + imageName + ".jpeg")
                                    try {
                                        val fos: FileOutputStream = FileOutputStream(pictureFile.toString())
                                        // A quality of 100 is the highest JPEG quality. A write
                                        // error ends inside compress, which then answers false.
                                        val written = bm.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                                        fos.close()
                                        if (!written) return
                                    } catch (e: FileNotFoundException) {
                                        e.printStackTrace()
                                        return
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                        return
                                    }

                                    // The authority must match a FileProvider entry in the app
                                    // manifest whose paths cover the external cache. Otherwise
                                    // getUriForFile throws, and the catch below only logs it.
                                    val contentUri = FileProvider.getUriForFile(activity, activity.applicationContext.getPackageName() + ".shareProvider", pictureFile)

                                    share(activity, title, "", shareLink, contentUri)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }

                    // A failed download is only logged; the title and link are not shared as a
                    // fallback.
                    override fun failed(ex: ContentException) {
                        ex.printStackTrace()
                    }
                })
            } else {
                // No thumbnail URL: share the title and link without an image
                share(activity, title, "", shareLink)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
