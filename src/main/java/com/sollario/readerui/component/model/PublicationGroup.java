package com.sollario.readerui.component.model;

import com.sollario.reader_sdk.component.object.content.ReaderEdition;

import java.util.ArrayList;
import java.util.List;

/**
 * What the newsstand shows: the lead edition of the main publication, the magazines (newest
 * edition of each) and the archive (the main publication's older editions).
 */
public class PublicationGroup {
    public ReaderEdition mMainPublication;
    public List<ReaderEdition> mMagazines = new ArrayList<>();
    public List<ReaderEdition> mArchive = new ArrayList<>();
}
