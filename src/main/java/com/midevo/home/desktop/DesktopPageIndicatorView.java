/*
 * Extends the page indicator to show a home icon at one page position. The home index selects
 * which child image in both the selected and deselected rows gets the home bitmaps, and moving it
 * first restores the old position to the template bitmaps. setNbrPages reapplies the icon after
 * the base class accepts a new page count.
 */
package com.midevo.home.desktop;

import com.midevo.flix.components.Image;
import com.midevo.flix.components.Scene;
import com.midevo.home.R;
import com.midevo.home.presenter.view.PageIndicatorView;

public class DesktopPageIndicatorView extends PageIndicatorView {

    private final Image mDeselectedHomepage;

    private final Image mSelectedHomepage;

    /**
     * Holds Integer.MIN_VALUE until setHomepageIndex is called; addHomepageIcon and
     * removeHomepageIcon act only when exists() accepts the index.
     */
    private int mHomepageIndex = Integer.MIN_VALUE;

    private boolean mShowHomepage = true;

    public DesktopPageIndicatorView(Scene scene, int res, int selectedRes) {
        super(scene, res, selectedRes);
        mDeselectedHomepage = new Image(scene, R.drawable.navi_home_grey);
        mSelectedHomepage = new Image(scene, R.drawable.navi_home_white);
    }

    private void addHomepageIcon() {
        if (exists(mHomepageIndex)) {
            final Image selected = (Image) mSelected.getChild(mHomepageIndex);
            selected.setBitmap(mSelectedHomepage.getBitmap());
            final Image deselected = (Image) mDeselected.getChild(mHomepageIndex);
            deselected.setBitmap(mDeselectedHomepage.getBitmap());
        }
    }

    private void removeHomepageIcon() {
        if (exists(mHomepageIndex)) {
            final Image selected = (Image) mSelected.getChild(mHomepageIndex);
            selected.setBitmap(mSelectedTemplate.getBitmap());
            final Image deselected = (Image) mDeselected.getChild(mHomepageIndex);
            deselected.setBitmap(mDeselectedTemplate.getBitmap());
        }
    }

    public void setHomepageIndex(int index) {
        // With mShowHomepage false, the index is only recorded: no bitmaps change and the scene is
        // not invalidated.
        if (mShowHomepage) {
            removeHomepageIcon();
            mHomepageIndex = index;
            addHomepageIcon();
            getScene().invalidateComponent(DesktopPageIndicatorView.this);
        } else {
            mHomepageIndex = index;
        }
    }

    @Override
    public boolean setNbrPages(int numberOfPages) {
        if (super.setNbrPages(numberOfPages)) {
            if (mShowHomepage) {
                addHomepageIcon();
            }
            return true;
        }
        return false;
    }
}
