/*
 * Supplies string items to a wheel picker through the WheelAdapter interface. The items come from
 * the caller's list as given, or from a new list filled from an array, and every lookup reads that
 * list by position.
 */
package com.obnolix.passenger.adapter;

import com.contrarywind.adapter.WheelAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ArrayWheelAdapter implements WheelAdapter {
    List<String> mOptionsItems;

    public ArrayWheelAdapter(List<String> list) {
        mOptionsItems = list;
    }

    public ArrayWheelAdapter(String[] items) {
        mOptionsItems = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            mOptionsItems.add(items[i]);
        }
    }

    @Override
    public int getItemsCount() {
        return mOptionsItems.size();
    }

    @Override
    public String getItem(int index) {
        return mOptionsItems.get(index);
    }

    @Override
    public int indexOf(Object o) {
        Iterator<String> iterator = mOptionsItems.iterator();
        int res = 0;
        // Each pass consumes one item, and a match ends the loop before the increment. A hit at
        // index 2 returns 2; no match returns the item count.
        while (iterator.hasNext() && !iterator.next().equals(o)) {
            res++;
        }
        return res;
    }
}
