/*
 * Shows a wheel of pause durations and reports the one the user confirms. The wheel labels come
 * from a string-array resource, and each position is mapped to a minute count by its own switch on
 * the index. The confirm button writes that count into the static
 * Passenger.TTransitInfo.pauseMinutes, then fires the argument-less callback, then closes the
 * dialog. Receivers therefore read the shared static field rather than a parameter. The dialog
 * cannot be cancelled, so confirming is the only way it closes.
 */
package com.obnolix.passenger.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;
import com.obnolix.passenger.DataUtils.Passenger;
import com.obnolix.passenger.R;
import com.obnolix.passenger.adapter.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class PauseMinutsDialog extends Dialog {


    /**
     * Minutes for the wheel item currently highlighted; it starts at 0 to match item 0 and is only
     * copied out when the button is pressed.
     */
    int selectedPauseMin = 0;
    /**
     * Assigned near the end of the constructor, after the click listener is built; the listener
     * reads it only at click time.
     */
    PauseDialogInterface dialogInterface;


    public PauseMinutsDialog(Context context, PauseDialogInterface dialogInterface) {
        super(context);


        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pause_list_popup);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        Button closeBtn = findViewById(R.id.closeBtn);
        closeBtn.setText(context.getString(R.string.verify_pause_min));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static field must be written before the callback, because
                // getSelectedPauseMinut carries no value and the receiver reads it from here.
                Passenger.TTransitInfo.pauseMinutes = selectedPauseMin;
                dialogInterface.getSelectedPauseMinut();
                dismiss();
            }
        });
        WheelView wheelView = findViewById(R.id.wheelview);
        wheelView.setTextSize(16);
        wheelView.setCyclic(false);

        final List<String> mOptionsItems = new ArrayList<>();
        // Each resource entry is turned into a String by concatenating it with an empty string,
        // giving the adapter a plain list of labels.
        TypedArray minuts = context.getResources().obtainTypedArray(R.array.pause_minuts_array);
        for (int i = 0; i < minuts.length(); i++) {
            mOptionsItems.add(minuts.getText(i) + "");
        }
        // Recycling releases the TypedArray once its texts have been copied into the list.
        minuts.recycle();


        wheelView.setAdapter(new ArrayWheelAdapter(mOptionsItems));
        wheelView.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(int index) {
                // Minutes depend only on the position, not on the label text, so this table must
                // follow the order of pause_minuts_array; e.g. index 7 gives 45 and index 9 gives
                // 90. An index above 14 matches no case and leaves the previous value in place.
                switch (index) {
                    case 0:
                        selectedPauseMin = 0;
                        break;
                    case 1:
                        selectedPauseMin = 5;
                        break;
                    case 2:
                        selectedPauseMin = 10;
                        break;
                    case 3:
                        selectedPauseMin = 15;
                        break;
                    case 4:
                        selectedPauseMin = 20;
                        break;
                    case 5:
                        selectedPauseMin = 25;
                        break;
                    case 6:
                        selectedPauseMin = 30;
                        break;
                    case 7:
                        selectedPauseMin = 45;
                        break;
                    case 8:
                        selectedPauseMin = 60;
                        break;
                    case 9:
                        selectedPauseMin = 90;
                        break;
                    case 10:
                        selectedPauseMin = 120;
                        break;
                    case 11:
                        selectedPauseMin = 150;
                        break;
                    case 12:
                        selectedPauseMin = 180;
                        break;
                    case 13:
                        selectedPauseMin = 210;
                        break;
                    case 14:
                        selectedPauseMin = 240;
                        break;
                }
            }
        });
        // Back and outside touches are ignored, so the button's dismiss is the only exit shown
        // here.
        setCancelable(false);

        this.dialogInterface = dialogInterface;

        Typeface myFont = Typeface.createFromAsset(context.getAssets(), "fonts/iransans.ttf");

        wheelView.setTypeface(myFont);
        // The wheel and the field are both reset to the first item, so confirming without
        // scrolling stores 0 minutes.
        wheelView.setCurrentItem(0);
        selectedPauseMin = 0;
        wheelView.setPadding(0, 0, 0, 0);
        wheelView.isCenterLabel(true);
    }

    /**
     * Callback fired after the chosen minutes have been stored in
     * Passenger.TTransitInfo.pauseMinutes.
     */
    public interface PauseDialogInterface {
        void getSelectedPauseMinut();

    }


    /**
     * Overridden with an empty body, so the dialog adds no keyboard shortcut groups.
     */
    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {

    }


}
