/*
 * Builds PageGroups from numbered pages and checks the spreads in single and dual mode, both left
 * to right and reversed. It also checks lookups by number and by id, first- and last-page answers,
 * and replacing a page. load sets dual mode first and then reverses only when the wanted direction
 * differs from the current one, because each reversePages call flips the order. spreads turns
 * groupsToList into page numbers, so the expectations read as nested lists.
 */
package com.sollario.reader_sdk.component.object.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Grouping an edition's pages into spreads, as the reader does (PSReader.loadPages). */
@RunWith(RobolectricTestRunner.class)
public class PageGroupsTest {

    private static List<BaseReaderPage> pages(int count) {
        List<BaseReaderPage> pages = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            ReaderPage page = new ReaderPage();
            page.setId("p" + i);
            // Ids run "p1" to "pN", and each page's number matches its 1-based position.
            page.setPageNum(i);
            pages.add(page);
        }
        return pages;
    }

    /** The page numbers of each group, left before right. */
    private static List<List<Integer>> spreads(PageGroups groups) {
        List<List<Integer>> out = new ArrayList<>();
        for (List<BaseReaderPage> group : groups.groupsToList()) {
            List<Integer> nums = new ArrayList<>();
            for (BaseReaderPage page : group) {
                nums.add(page.getPageNum());
            }
            out.add(nums);
        }
        return out;
    }

    /** As PSReader.loadPages groups them. */
    private static PageGroups load(int count, boolean dual, boolean rtl) {
        PageGroups groups = new PageGroups(pages(count));
        groups.setDualPageMode(dual);
        // Calling reversePages unconditionally would undo a reversal already in place.
        if (rtl != groups.isReversed()) {
            groups.reversePages();
        }
        return groups;
    }

    @Test
    public void singleModeGivesOneGroupAPage() {
        PageGroups groups = load(3, false, false);

        assertEquals(List.of(List.of(1), List.of(2), List.of(3)), spreads(groups));
        // In single mode page n sits in group n - 1, so page 3 is in group 2.
        assertEquals(2, groups.getIndexForPnum(3));
        assertEquals(1, groups.getIndexForId("p2"));
        assertTrue(groups.isFirstPage(groups.getPageByPnum(1)));
        assertTrue(groups.isLastPage(groups.getPageByPnum(3)));
    }

    @Test
    public void dualModeSetsTheCoverAloneThenPairsAndTheBackPageAloneOnTheRight() {
        PageGroups groups = load(6, true, false);

        // With six pages the cover stands alone, then 2-3 and 4-5 are paired, and the back page 6
        // stands alone.
        assertEquals(List.of(List.of(1), List.of(2, 3), List.of(4, 5), List.of(6)), spreads(groups));
        // The lone cover reports a left page, while the lone back page has only a right one.
        assertTrue(groups.get(0).hasLeft());
        assertFalse(groups.get(3).hasLeft());
        assertTrue(groups.get(3).hasRight());
        // Page 5 is in the third spread, at index 2.
        assertEquals(2, groups.getIndexForPnum(5));
        assertEquals(6, groups.getLastPage().getPageNum());
        assertTrue(groups.isLastPage(groups.getPageByPnum(6)));
        assertFalse(groups.isLastPage(groups.getPageByPnum(4)));
    }

    @Test
    public void dualModeShowsEachPageOnceForOddAndTinyEditions() {
        // Three pages give the cover and then 2-3; two give two single groups; one gives the cover
        // alone; none gives no groups at all.
        assertEquals(List.of(List.of(1), List.of(2, 3)), spreads(load(3, true, false)));
        assertEquals(List.of(List.of(1), List.of(2)), spreads(load(2, true, false)));
        assertEquals(List.of(List.of(1)), spreads(load(1, true, false)));
        assertTrue(load(0, true, false).isEmpty());
    }

    @Test
    public void rightToLeftReversesThePagesOnceAndKeepsThatOrderOnRegrouping() {
        PageGroups groups = load(4, true, true);

        assertTrue(groups.isReversed());
        // Reversed dual mode with four pages gives 4 alone, then 3-2, then 1 alone, yet page 1 is
        // still the first page even though it sits in the last group.
        assertEquals(List.of(List.of(4), List.of(3, 2), List.of(1)), spreads(groups));
        assertEquals(1, groups.getFirstPage().getPageNum());
        assertTrue(groups.isFirstPage(groups.getPageByPnum(1)));
        assertFalse(groups.isFirstPage(groups.getPageByPnum(2)));

        groups.setDualPageMode(false);
        // Leaving dual mode keeps the reversal: page 1 is in group 3 and page 4 in group 0.
        assertEquals(List.of(List.of(4), List.of(3), List.of(2), List.of(1)), spreads(groups));
        assertEquals(3, groups.getFirstPageIndex());
        assertEquals(0, groups.getLastPageIndex());
        assertTrue(groups.isFirstPage(groups.getPageByPnum(1)));
        assertTrue(groups.isLastPage(groups.getPageByPnum(4)));
    }

    @Test
    public void reversingBackOrANewPageListReadsLeftToRightAgain() {
        PageGroups groups = load(4, false, true);
        // A second reversePages undoes the reversal made by load.
        groups.reversePages();

        assertFalse(groups.isReversed());
        assertEquals(List.of(List.of(1), List.of(2), List.of(3), List.of(4)), spreads(groups));
        assertTrue(groups.isFirstPage(groups.getPageByPnum(1)));

        groups.reversePages();
        // The reversal is applied again, and after update with a new list the groups read left to
        // right once more.
        groups.update(pages(4), true);
        assertFalse(groups.isReversed());
        assertTrue(groups.isFirstPage(groups.getPageByPnum(1)));
        assertTrue(groups.isLastPage(groups.getPageByPnum(4)));
    }

    @Test
    public void aPageWithoutIdOrAnEmptyEditionIsAnsweredNotThrown() {
        List<BaseReaderPage> pages = pages(3);
        // A null id on the first page still gives an answer rather than an exception.
        pages.get(0).setId(null);
        PageGroups groups = new PageGroups(pages);

        assertTrue(groups.isFirstPage(pages.get(0)));
        assertFalse(groups.isLastPage(pages.get(0)));
        // An empty grouping answers false for both first and last.
        assertFalse(load(0, false, false).isFirstPage(pages.get(1)));
        assertFalse(load(0, false, false).isLastPage(pages.get(1)));
    }

    @Test
    public void setPageReplacesThePageInItsSpreadAndInThePageList() {
        PageGroups groups = load(4, true, false);
        ReaderPage fresh = new ReaderPage();
        fresh.setId("p3");
        fresh.setPageNum(3);
        fresh.setDisplayName("fresh");

        // setPage finds the page by id and returns its group's index. In four-page dual mode p3 is
        // the right page of group 1 and sits at index 2 in the page list.
        assertEquals(1, groups.setPage(fresh));
        assertEquals("fresh", groups.get(1).getRight().getDisplayName());
        assertEquals("fresh", groups.getPageList().get(2).getDisplayName());

        ReaderPage unknown = new ReaderPage();
        unknown.setId("p9");
        // An id that is in no group gives -1.
        assertEquals(-1, groups.setPage(unknown));
    }
}
