/*
 * Stand-in for EasyRecyclerViewSidebar (not served here): a vertical letter index drawn in a
 * plain View. One section of the index, shown as its letter.
 */
package com.camnter.easyrecyclerviewsidebar.sections;

public class EasySection {

    public final String letter;

    public EasySection(String letter) {
        this.letter = letter;
    }
}
