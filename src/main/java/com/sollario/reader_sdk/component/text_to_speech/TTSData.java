package com.sollario.reader_sdk.component.text_to_speech;

import java.util.ArrayList;

/**
 * An article prepared for text to speech: its key (from the share link), its paragraphs, headline
 * and image, and the paragraph to start from.
 */
public class TTSData {

    public final String mKey;
    public final ArrayList<String> mParagraphs;
    public final String mHeadline;
    public final String mImageUrl;
    public final int mIndex;

    public TTSData(String key, ArrayList<String> paragraphs, String headline, String imageUrl, int index) {
        mKey = key;
        mParagraphs = paragraphs;
        mHeadline = headline;
        mImageUrl = imageUrl;
        mIndex = index;
    }
}
