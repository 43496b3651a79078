/*
 * Stand-in for EasyRecyclerViewSidebar (not served here): a vertical letter index drawn in a
 * plain View. A section that stands for a picture rather than a letter; touches on it go to
 * OnTouchSectionListener.onTouchImageSection.
 */
package com.camnter.easyrecyclerviewsidebar.sections;

public class EasyImageSection extends EasySection {

    public EasyImageSection(String letter) {
        super(letter);
    }
}
