package com.sollario.reader_sdk.component.parser.content;

import android.graphics.RectF;
import android.util.Xml;

import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.parser.BasicParser;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a page's overlays written as XML: every element with a type attribute is one item,
 * {@code <media type="..." url="..." left=".." top=".." right=".." bottom=".."/>}, bounds in page
 * units; given the page's width and height they are turned into fractions of the page.
 */
public class PXML_Parser extends BasicParser {

    private final Float mPageWidth;
    private final Float mPageHeight;

    /**
     * For a page of this edition; page id and size may be null (bounds are then kept as written).
     */
    public PXML_Parser(String editionGuid, String pageId, Float pageWidth, Float pageHeight) {
        mPageWidth = pageWidth;
        mPageHeight = pageHeight;
    }

    @Override
    public List<MediaObject> parse(Object input) throws Exception {
        if (input == null) {
            return null;
        }
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(input.toString()));
        List<MediaObject> list = new ArrayList<>();
        float sx = mPageWidth != null ? mPageWidth : 1f;
        float sy = mPageHeight != null ? mPageHeight : 1f;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getAttributeValue(null, "type") != null) {
                MediaObject media = new MediaObject();
                media.setMediaType(parser.getAttributeValue(null, "type"));
                media.setUrl(parser.getAttributeValue(null, "url"));
                String left = parser.getAttributeValue(null, "left");
                if (left != null) {
                    media.setBounds(new RectF(Float.parseFloat(left) / sx,
                            Float.parseFloat(parser.getAttributeValue(null, "top")) / sy,
                            Float.parseFloat(parser.getAttributeValue(null, "right")) / sx,
                            Float.parseFloat(parser.getAttributeValue(null, "bottom")) / sy));
                }
                list.add(media);
            }
        }
        return list;
    }
}
