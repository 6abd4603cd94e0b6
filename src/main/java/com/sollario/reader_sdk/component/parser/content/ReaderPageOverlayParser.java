package com.sollario.reader_sdk.component.parser.content;

import android.graphics.RectF;

import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.parser.BasicParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a page's overlays, a JSON array [{type, id, url, bounds: [left, top, right, bottom]}] with
 * bounds as fractions of the page (an article's id is its popup id), into MediaObjects.
 */
public class ReaderPageOverlayParser extends BasicParser {

    public ReaderPageOverlayParser() {
    }

    @Override
    public List<MediaObject> parse(Object input) throws Exception {
        JSONArray array = toJsonArray(input);
        if (array == null) {
            return null;
        }
        List<MediaObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            MediaObject media = new MediaObject();
            media.setMediaType(item.optString("type"));
            media.setId(item.optString("id", null));
            media.setUrl(item.optString("url"));
            JSONArray b = item.optJSONArray("bounds");
            if (b != null && b.length() == 4) {
                media.setBounds(new RectF((float) b.getDouble(0), (float) b.getDouble(1),
                        (float) b.getDouble(2), (float) b.getDouble(3)));
            }
            list.add(media);
        }
        return list;
    }
}
