// Stand-in for the WheelView library's OnItemSelectedListener (not served): told of the item the user picks.
package com.contrarywind.listener;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
