package com.sollario.readerui.widget

import android.util.Log
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.`object`.content.ByteContent
import com.sollario.reader_sdk.component.`object`.content.ContentException

/**
 * Listener for an image the image manager loads straight into a view: the view already shows the
 * image (or its placeholder), so a failure is only logged.
 */
open class ImageLoadListener : IContentManager.IContentListener<ByteContent> {
    override fun deliverContent(content: ByteContent?) {
    }

    override fun failed(e: ContentException?) {
        Log.w("PS_ImageLoadListener", "Image failed to load: " + e?.reason)
    }
}
