/*
 * Holds the one or two reader pages shown together on screen, in a left slot and a right slot, and
 * answers the IContent queries for them as one unit. When both slots are filled, most text getters
 * join the two sides' values through PSUtils.insertSeparator. When only one slot is filled, they
 * return that page's value, and they return null when the group is empty. The is- flag getters are
 * true if either side's flag is set. Lookups by id or page number try the left slot before the
 * right. Incoming content is routed to the slot whose page id matches, and setPageById swaps a
 * page in while carrying over its loaded content.
 */
package com.sollario.reader_sdk.component.object.content;

import android.text.TextUtils;

import com.sollario.reader_sdk.util.PSUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PageGroup implements IContent, Serializable {

    /**
     * Either slot may be null; a group built with the boolean constructor and false has only a
     * right page.
     */
    private BaseReaderPage mLeft;
    private BaseReaderPage mRight;

    /**
     * One-page group with the page in the left slot, as PageGroups builds for single-page mode and
     * for the first page in dual mode.
     */
    public PageGroup(BaseReaderPage left) {
        mLeft = left;
    }

    @Override
    public boolean addContent(IContent incomingContent) {
        // For an incoming group with both sides, the right side is handled last and its outcome is
        // the value returned.
        boolean added = false;

        try {
            // A group is merged slot by slot: an empty slot takes the incoming page as it is, and
            // a filled slot passes the incoming page to its own addContent.
            if (incomingContent instanceof PageGroup) {
                PageGroup incomingGroup = (PageGroup) incomingContent;

                if (incomingGroup.hasLeft()) {
                    if (mLeft == null) {
                        mLeft = incomingGroup.getLeft();
                        added = true;
                    } else {
                        added = mLeft.addContent(incomingGroup.getLeft());
                    }
                }

                if (incomingGroup.hasRight()) {
                    if (mRight == null) {
                        mRight = incomingGroup.getRight();
                        added = true;
                    } else {
                        added = mRight.addContent(incomingGroup.getRight());
                    }
                }
            } else if (incomingContent != null) {
                // Any other content goes to the page whose id equals the content's id; a null or
                // empty id, or no matching page, leaves the result false.
                String contentId = incomingContent.getId();

                if (!TextUtils.isEmpty(contentId)) {
                    if (hasLeft() && contentId.equals(mLeft.getId())) {
                        added = mLeft.addContent(incomingContent);
                    } else if (hasRight() && contentId.equals(mRight.getId())) {
                        added = mRight.addContent(incomingContent);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return added;
    }

    /**
     * True when either slot equals the given page under BaseReaderPage.equals; an empty group
     * always gives false.
     */
    public boolean contains(BaseReaderPage otherPage) {
        boolean isSame = false;

        if (hasLeft()) {
            isSame = mLeft.equals(otherPage);
        }
        if (hasRight() && !isSame) {
            isSame = mRight.equals(otherPage);
        }

        return isSame;
    }

    /**
     * A one-page argument matches a one-page group with an equal page, and an empty one only
     * itself. Two full groups match only when both sides match pairwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PageGroup) {
            PageGroup otherGroup = (PageGroup) obj;

            if (!otherGroup.hasBoth()) {
                return otherGroup.getPage() != null ? !hasBoth() && otherGroup.getPage().equals(getPage()) : this == obj;
            }

            BaseReaderPage compareLeft = otherGroup.getLeft();
            BaseReaderPage compareRight = otherGroup.getRight();

            if (hasBoth()) {
                boolean sameLeft = compareLeft.equals(mLeft);
                boolean sameRight = compareRight.equals(mRight);

                return (sameLeft && sameRight);
            }
        }

        // Reached for arguments that are not groups, or when the argument is full but this group
        // is not; Object.equals then compares identity.
        return super.equals(obj);
    }

    @Override
    public String getContentDir() {
        // The text getters below share this pattern. With both slots filled, the two values are
        // joined by PSUtils.insertSeparator. With only the right slot filled, getPage() returns
        // the right page and its value comes back unchanged.
        String result;

        if (hasBoth()) {
            result = PSUtils.insertSeparator(mLeft.getContentDir(), mRight.getContentDir());
        } else if (getPage() != null) {
            result = getPage().getContentDir();
        } else {
            result = null;
        }

        return result;
    }

    @Override
    public String getContentType() {
        String result;

        if (hasBoth()) {
            result = PSUtils.insertSeparator(mLeft.getContentType(), mRight.getContentType());
        } else if (getPage() != null) {
            result = getPage().getContentType();
        } else {
            result = null;
        }

        return result;
    }

    @Override
    public String getDisplayName() {
        String result;

        if (hasBoth()) {
            result = PSUtils.insertSeparator(mLeft.getDisplayName(), mRight.getDisplayName());
        } else if (getPage() != null) {
            result = getPage().getDisplayName();
        } else {
            result = null;
        }

        return result;
    }

    @Override
    public String getFileName() {
        String result;

        if (hasBoth()) {
            result = PSUtils.insertSeparator(mLeft.getFileName(), mRight.getFileName());
        } else if (getPage() != null) {
            result = getPage().getFileName();
        } else {
            result = null;
        }

        return result;
    }

    @Override
    public String getFullPath() {
        String result;

        if (hasBoth()) {
            result = PSUtils.insertSeparator(mLeft.getFullPath(), mRight.getFullPath());
        } else if (getPage() != null) {
            result = getPage().getFullPath();
        } else {
            result = null;
        }

        return result;
    }

    @Override
    public String getId() {
        String result;

        if (hasBoth()) {
            result = PSUtils.insertSeparator(mLeft.getId(), mRight.getId());
        } else if (getPage() != null) {
            result = getPage().getId();
        } else {
            result = null;
        }

        return result;
    }

    @Override
    public String getKey() {
        String result;

        if (hasBoth()) {
            result = PSUtils.insertSeparator(mLeft.getKey(), mRight.getKey());
        } else if (getPage() != null) {
            result = getPage().getKey();
        } else {
            result = null;
        }

        return result;
    }

    public BaseReaderPage getLeft() {
        return mLeft;
    }

    /**
     * The left page wins when both slots are set, so one-page callers and getParentId see the left
     * page of a full group.
     */
    public BaseReaderPage getPage() {
        if (hasLeft()) {
            return mLeft;
        } else if (hasRight()) {
            return mRight;
        } else {
            return null;
        }
    }

    /**
     * A null id gives null; when both sides carry the same id, the left page is returned.
     */
    public BaseReaderPage getPageById(String pageId) {
        BaseReaderPage foundPage = null;

        if (pageId != null) {
            if (hasLeft() && pageId.equals(mLeft.getId())) {
                foundPage = mLeft;
            }
            if (hasRight() && foundPage == null && pageId.equals(mRight.getId())) {
                foundPage = mRight;
            }
        }

        return foundPage;
    }

    /**
     * Only positive page numbers are searched; 0 or a negative number gives null without looking
     * at either page.
     */
    public BaseReaderPage getPageByPnum(int pageNumber) {
        BaseReaderPage foundPage = null;

        if (pageNumber > 0) {
            if (hasLeft() && pageNumber == mLeft.getPageNum()) {
                foundPage = mLeft;
            }
            if (hasRight() && foundPage == null && pageNumber == mRight.getPageNum()) {
                foundPage = mRight;
            }
        }

        return foundPage;
    }

    /**
     * Counts the filled slots, from 0 to 2; isDualPage relies on this count.
     */
    public int getPageCount() {
        int result = 0;

        if (hasLeft()) {
            result++;
        }
        if (hasRight()) {
            result++;
        }

        return result;
    }

    @Override
    public String getPageType() {
        String result;

        if (hasBoth()) {
            result = PSUtils.insertSeparator(mLeft.getPageType(), mRight.getPageType());
        } else if (getPage() != null) {
            result = getPage().getPageType();
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Builds a fresh list on each call, left before right, with empty slots left out, so its size
     * equals getPageCount.
     */
    public List<BaseReaderPage> getPages() {
        List<BaseReaderPage> pageList = new ArrayList<>();

        if (hasLeft()) {
            pageList.add(mLeft);
        }
        if (hasRight()) {
            pageList.add(mRight);
        }

        return pageList;
    }

    @Override
    public String getParentId() {
        String result;

        // With both slots filled, this takes the parent from the left page rather than joining the
        // two as the other text getters do.
        if (getPage() != null) {
            result = getPage().getParentId();
        } else {
            result = null;
        }

        return result;
    }

    public BaseReaderPage getRight() {
        return mRight;
    }

    @Override
    public String getUrl() {
        String result;

        if (hasBoth()) {
            result = PSUtils.insertSeparator(mLeft.getUrl(), mRight.getUrl());
        } else if (getPage() != null) {
            result = getPage().getUrl();
        } else {
            result = null;
        }

        return result;
    }

    public boolean hasBoth() {
        return (hasLeft() && hasRight());
    }

    @Override
    public boolean hasContent() {
        boolean result = false;

        try {
            // A pair counts as having content only when both pages do.
            if (isDualPage()) {
                boolean leftContent = false;
                boolean rightContent = false;

                if (hasLeft()) {
                    leftContent = mLeft.hasContent();
                }
                if (hasRight()) {
                    rightContent = mRight.hasContent();
                }
                result = (leftContent && rightContent);
            } else {
                // A single page answers for itself. For an empty group, getPage() is null and the
                // call throws, so the catch leaves the result false.
                result = getPage().hasContent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public boolean hasLeft() {
        return mLeft != null;
    }

    public boolean hasRight() {
        return mRight != null;
    }

    @Override
    public int hashCode() {
        int result;

        // This agrees with equals. A one-page group hashes as its page, the same as any other
        // one-page group holding an equal page. A full group hashes both pages in order, and an
        // empty group uses the identity hash.
        if (hasBoth()) {
            result = Objects.hash(mLeft, mRight);
        } else if (getPage() != null) {
            result = getPage().hashCode();
        } else {
            result = super.hashCode();
        }

        return result;
    }

    @Override
    public boolean isBookmarked() {
        boolean result = false;

        // A pair counts as bookmarked if either page is; the same either-side rule holds for the
        // other is- flags below.
        if (hasBoth()) {
            if (mLeft.isBookmarked() || mRight.isBookmarked()) {
                result = true;
            }
        } else if (getPage() != null) {
            result = getPage().isBookmarked();
        }

        return result;
    }

    @Override
    public boolean isDownloaded() {
        boolean result = false;

        if (hasBoth()) {
            if (mLeft.isDownloaded() || mRight.isDownloaded()) {
                result = true;
            }
        } else if (getPage() != null) {
            result = getPage().isDownloaded();
        }

        return result;
    }

    /**
     * True only when both slots are filled.
     */
    public boolean isDualPage() {
        return (getPageCount() > 1);
    }

    @Override
    public boolean isEncrypted() {
        boolean result = false;

        if (hasBoth()) {
            if (mLeft.isEncrypted() || mRight.isEncrypted()) {
                result = true;
            }
        } else if (getPage() != null) {
            result = getPage().isEncrypted();
        }

        return result;
    }

    @Override
    public boolean isFromCache() {
        boolean result = false;

        if (hasBoth()) {
            if (mLeft.isFromCache() || mRight.isFromCache()) {
                result = true;
            }
        } else if (getPage() != null) {
            result = getPage().isFromCache();
        }

        return result;
    }

    @Override
    public boolean isFromZip() {
        boolean result = false;

        if (hasBoth()) {
            if (mLeft.isFromZip() || mRight.isFromZip()) {
                result = true;
            }
        } else if (getPage() != null) {
            result = getPage().isFromZip();
        }

        return result;
    }

    /**
     * Ids are compared exactly, with the left checked first and the right only if the left did not
     * match.
     */
    public boolean isPageId(String idToCheck) {
        boolean isMatch = false;

        if (hasLeft()) {
            isMatch = mLeft.getId().equals(idToCheck);
        }
        if (hasRight() && !isMatch) {
            isMatch = mRight.getId().equals(idToCheck);
        }

        return isMatch;
    }

    /**
     * Unlike getPageByPnum, any number is compared here, including 0 and negatives.
     */
    public boolean isPageNum(int pageNumToCheck) {
        boolean isMatch = false;

        if (hasLeft() && mLeft.getPageNum() == pageNumToCheck) {
            isMatch = true;
        }
        if (hasRight() && !isMatch) {
            if (mRight.getPageNum() == pageNumToCheck) {
                isMatch = true;
            }
        }

        return isMatch;
    }

    public void setLeft(BaseReaderPage psPage) {
        mLeft = psPage;
    }

    /**
     * @param newPage - BaseReaderPage object that replaces the page of this group which has the
     *                same id as the new BaseReaderPage
     */
    public void setPageById(BaseReaderPage newPage) {
        // A null page is ignored.
        if (newPage != null) {
            String newPageId = newPage.getId();
            // The loaded page content is held in memory only: the page that replaces it keeps it
            BaseReaderPage oldPage = getPageById(newPageId);
            // Content is copied only when the incoming page has none of its own, so a page that
            // arrives with content keeps it.
            if (oldPage != null && oldPage.getPageContent() != null && newPage.getPageContent() == null) {
                newPage.addContent(oldPage.getPageContent());
            }

            // Both checks run, so a group whose two pages share the id gets the new page in both
            // slots; an id that matches neither slot leaves the group unchanged.
            if (hasLeft() && newPageId.equals(mLeft.getId())) {
                mLeft = newPage;
            }
            if (hasRight() && newPageId.equals(mRight.getId())) {
                mRight = newPage;
            }
        }
    }

    public void setRight(BaseReaderPage psPage) {
        mRight = psPage;
    }

    /**
     * Two-page group in reading order, as built for the middle pairs in dual mode.
     */
    public PageGroup(BaseReaderPage left, BaseReaderPage right) {
        mLeft = left;
        mRight = right;
    }

    /**
     * Index 0 gives the left slot and any other value gives the right, with no range check; either
     * result may be null.
     */
    public BaseReaderPage getPage(int pageIndex) {
        BaseReaderPage result;

        if (pageIndex == 0) {
            result = mLeft;
        } else {
            result = mRight;
        }

        return result;
    }

    /**
     * One-page group with the page in the chosen slot; false places the last page of an
     * even-length dual-mode list on the right.
     */
    public PageGroup(BaseReaderPage page, boolean left) {
        if (left) {
            mLeft = page;
        } else {
            mRight = page;
        }
    }
}
