package com.midevo.home.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A list that is divided into pages with a maximum size.
 * 
 * @param <V> The type of element that the list holds.
 */
public class PagedList<V> implements Iterable<V> {
    /**
     * A mutable result holder filled in by mapLocation, so callers can reuse one instance.
     */
    public static final class Location {
        public int pageIndex;

        public int pageLocation;

        @Override
        public String toString() {
            return "Location [pageIndex=" + pageIndex + ", pageLocation=" + pageLocation + "]";
        }
    }

    private final ArrayList<ArrayList<V>> mPages = new ArrayList<ArrayList<V>>();

    private final int mMaxPageSize;

    /**
     * The size is not checked; a value of zero or less makes addLast and insert unable to place
     * items.
     */
    public PagedList(int pageMaxSize) {
        mMaxPageSize = pageMaxSize;
    }

    public PagedList() {
        // With no limit given, a page is never full in practice and everything lands on one page.
        this(Integer.MAX_VALUE);
    }

    /**
     * Returns the maximum page size.
     */
    public int getMaxPageSize() {
        return mMaxPageSize;
    }

    /**
     * Returns the number of pages.
     */
    public int getNumberOfPages() {
        return mPages.size();
    }

    /**
     * Returns the total number of elements in the list.
     */
    public int size() {
        int size = 0;
        int nPages = mPages.size();
        for (int i = 0; i < nPages; ++i) {
            size += mPages.get(i).size();
        }
        return size;
    }

    /**
     * Adds a new page at the end.
     * 
     * @return The location of the new page.
     */
    public int addPageLast() {
        int pages = mPages.size();
        // The returned value is the index of the new page, that is the page count before adding.
        mPages.add(new ArrayList<V>());
        return pages;
    }

    /**
     * Returns the size of a page.
     */
    public int getPageSize(int pageIndex) {
        return mPages.get(pageIndex).size();
    }

    /**
     * Returns true if a page is full, that is has the maximum size.
     */
    public boolean isPageFull(int pageIndex) {
        // Uses equality, so a page grown past the limit through getPage or set paths is not
        // reported as full.
        return (mPages.get(pageIndex).size() == mMaxPageSize);
    }

    /**
     * Returns the list owned by the internal data structure.
     */
    public List<V> getPage(int pageIndex) {
        // Changes through the returned list bypass the size limit check.
        return mPages.get(pageIndex);
    }

    /**
     * Removes a page and returns its list.
     */
    public List<V> removePage(int pageIndex) {
        return mPages.remove(pageIndex);
    }

    /**
     * Adds an element at a location in a page. All elements with higher page locations are shifted
     * next in the page order. If the page is full, an exception is thrown.
     */
    public void add(int pageIndex, int pageLocation, V value) {
        if (isPageFull(pageIndex)) {
            throw new IllegalStateException("page is full");
        }
        // The page location may equal the page size to append; beyond that the list throws
        // IndexOutOfBoundsException.
        mPages.get(pageIndex).add(pageLocation, value);
    }

    /**
     * Adds an element at the end of a page. If the page is full, an exception is thrown.
     */
    public void addToPage(int pageIndex, V value) {
        if (isPageFull(pageIndex)) {
            throw new IllegalStateException("page is full");
        }
        mPages.get(pageIndex).add(value);
    }

    /**
     * Adds a value in the first available location. A location is available if it contains a null
     * value. If there is no such location, a new one is added and the value is added at this
     * location. This method always succeeds.
     */
    public void addInFirstAvailableLocation(V value) {
        boolean done = false;
        int nPages = mPages.size();
        // Scan the pages from the beginning
        for (int i = 0; i < nPages && !done; i++) {
            ArrayList<V> page = mPages.get(i);
            // Find the first null location
            int firstNullLocation = page.indexOf(null);
            // A null slot anywhere in an earlier page is preferred over appending to it, so gaps
            // are filled before pages grow.
            if (firstNullLocation != -1) {
                // This location may have been previously taken, replace it
                page.set(firstNullLocation, value);
                done = true;
            }
            // If there is no null location, add the value at the end, if the page is not full
            if (!done && page.size() < getMaxPageSize()) {
                page.add(value);
                done = true;
            }
        }
        // Every page was full without gaps, so a new last page is created.
        if (!done) {
            addLast(value);
        }
    }

    /**
     * Returns an element from the list.
     */
    public V get(int pageIndex, int pageLocation) {
        return mPages.get(pageIndex).get(pageLocation);
    }

    /**
     * Sets an element in the list.
     */
    public void set(int pageIndex, int pageLocation, V value) {
        mPages.get(pageIndex).set(pageLocation, value);
    }

    /**
     * Removes an element from a page and returns it.
     */
    public V remove(int pageIndex, int pageLocation) {
        return mPages.get(pageIndex).remove(pageLocation);
    }

    /**
     * Removes the first element equal to the given one.
     * 
     * @return True if and only if an element was removed.
     */
    public boolean remove(V value) {
        int nPages = mPages.size();
        for (int i = 0; i < nPages; ++i) {
            // Only the first matching element in page order is removed, and other pages are left
            // as they are.
            if (mPages.get(i).remove(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes all gaps, so that there are no null values in any page.
     */
    public void removeGaps() {
        int nPages = mPages.size();
        for (int i = 0; i < nPages; i++) {
            ArrayList<V> page = mPages.get(i);
            // Keep removing nulls while we can
            while (page.remove(null))
                ;
        }
    }

    /**
     * Maps an absolute location to a page location.
     * 
     * @param location The absolute location to map.
     * @param outLocation The target page and page location.
     */
    public void mapLocation(int location, Location outLocation) {
        // For example, with pages of sizes 3 and 4, location 5 gives page 1, location 2; a
        // location past the end gives a page index equal to the page count.
        int pageIndex = 0;
        int pageLocation = location;
        int nPages = mPages.size();
        for (int i = 0; i < nPages; ++i) {
            int pageSize = mPages.get(i).size();
            if (pageLocation < pageSize) {
                break;
            }
            pageLocation -= pageSize;
            pageIndex++;
        }
        outLocation.pageIndex = pageIndex;
        outLocation.pageLocation = pageLocation;
    }

    @Override
    public Iterator<V> iterator() {
        return new Iterator<V>() {
            final Iterator<ArrayList<V>> pageIterator = mPages.iterator();

            Iterator<V> elementIterator;

            @Override
            public boolean hasNext() {
                // Skips empty pages so hasNext only reports true when an element is really left.
                while (elementIterator == null || !elementIterator.hasNext()) {
                    if (!pageIterator.hasNext()) {
                        return false;
                    }
                    elementIterator = pageIterator.next().iterator();
                }
                return elementIterator.hasNext();
            }

            @Override
            public V next() {
                while (elementIterator == null || !elementIterator.hasNext()) {
                    if (!pageIterator.hasNext()) {
                        throw new NoSuchElementException();
                    }
                    elementIterator = pageIterator.next().iterator();
                }
                return elementIterator.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public void clear() {
        int nPages = mPages.size();
        for (int i = 0; i < nPages; ++i) {
            mPages.get(i).clear();
        }
        mPages.clear();
    }

    /**
     * @param item the Item.
     */
    public void addLast(V item) {
        int lastPage = getNumberOfPages() - 1;
        // A new page is added when there are none yet or the last one is full.
        if (lastPage == -1 || isPageFull(lastPage)) {
            lastPage++;
            addPageLast();
        }
        addToPage(lastPage, item);
    }

    /**
     * @param pageIndex the page.
     * @param pageLocation the location.
     * @param item the object.
     */
    public void insert(int pageIndex, int pageLocation, V item) {
        if (pageIndex >= getNumberOfPages() || pageIndex < 0) {
            throw new IndexOutOfBoundsException();
        }
        // A full page pushes its last element to the start of the next page, creating that page if
        // needed; this cascades recursively until a page has room.
        if (isPageFull(pageIndex)) {
            int maxLocation = getMaxPageSize() - 1;
            // Removing before adding keeps the page at its maximum size, so the add below cannot
            // throw.
            V outsider = remove(pageIndex, maxLocation);
            if (pageIndex + 1 >= getNumberOfPages()) {
                addPageLast();
            }
            insert(pageIndex + 1, 0, outsider);
        }
        add(pageIndex, pageLocation, item);
    }

    /**
     * Insert an object, expanding the page (padding it with null values as needed) so that the
     * object can be inserted at the location.
     * 
     * @param pageIndex the page.
     * @param pageLocation the location.
     * @param item the object.
     */
    public void expandInsert(int pageIndex, int pageLocation, V item) {
        // Missing pages up to pageIndex are created as empty pages.
        while (pageIndex >= getNumberOfPages()) {
            addPageLast();
        }
        // The location is clamped into the range 0 to maxPageSize - 1 instead of throwing.
        if (pageLocation >= getMaxPageSize()) {
            pageLocation = getMaxPageSize() - 1;
        } else if (pageLocation < 0) {
            pageLocation = 0;
        }
        int oldPageSize = getPageSize(pageIndex);
        // For example, page size 2 and location 5 adds nulls at 2, 3 and 4 and the item at 5.
        if (pageLocation > oldPageSize) {
            // expand page up to pageLocation
            for (int ix = oldPageSize; ix <= (pageLocation - 1); ix++) {
                addToPage(pageIndex, null);
            }
            addToPage(pageIndex, item);
        } else if (pageLocation < oldPageSize && get(pageIndex, pageLocation) == null) {
            // just overwrite if there is no existing item
            set(pageIndex, pageLocation, item);
        } else {
            // An occupied location, or one equal to the page size, shifts later elements along and
            // may overflow into the next page.
            insert(pageIndex, pageLocation, item);
        }
    }

    @Override
    public String toString() {
        return "PagedList{" +
                "maxPageSize=" + mMaxPageSize +
                ", pages=" + mPages +
                "}";
    }
}
