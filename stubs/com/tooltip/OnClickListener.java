/*
 * Stand-in for com.tooltip (not served here): tooltips shown in a PopupWindow by the anchor.
 * Called when the tooltip itself is tapped.
 */
package com.tooltip;

public interface OnClickListener {
    void onClick(Tooltip tooltip);
}
