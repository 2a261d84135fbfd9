/*
 * Lets the user pick extra pause time on a wheel and reports it when the dialog is closed. The
 * wheel lists the strings of a resource array, and a selection maps its index to a minute count
 * held in selectedPauseMin. When the close button is pressed, a nonzero choice is added to
 * Passenger.TTransitInfo.pauseMinutes and passed to the callback, while a zero choice just closes.
 * The dialog cannot be cancelled, so the close button is the only way out.
 */
package com.obnolix.passenger.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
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

public class AddPauseMinutesDialog extends Dialog{

    /**
     * Minutes chosen on the wheel. It starts at zero, is reset to zero, and zero means no pause is
     * added.
     */
    int selectedPauseMin = 0;
    AddPauseDialogInterface dialogInterface;

    public AddPauseMinutesDialog(final Context context, AddPauseDialogInterface dialogInterface) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pause_list_popup);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button closeBtn = findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: the user stops on index 5, so 30 is added to the shared total and sent
                // to the callback before the dialog is dismissed.
                if (selectedPauseMin > 0) {//user leaves dialog with selected pause minutes
                    Passenger.TTransitInfo.pauseMinutes += selectedPauseMin;
                    dialogInterface.getSelectedPauseMinute(selectedPauseMin);
                }
                dismiss();
            }
        });

        WheelView wheelView = findViewById(R.id.wheelview);

        wheelView.setTextSize(14);
        wheelView.setCyclic(false);

        final List<String> list = new ArrayList<String>();
        TypedArray array = context.getResources().obtainTypedArray(R.array.add_pause_minuts_array);

        for (int i = 0; i < array.length(); i++) {
            list.add("" + array.getText(i));
        }
        array.recycle();

        wheelView.setAdapter(new ArrayWheelAdapter(list));
        wheelView.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // The index-to-minutes mapping is fixed here and must follow the order of the
                // resource array. An index past 7 leaves the previous value unchanged.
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
                        selectedPauseMin = 30;
                        break;
                    case 6:
                        selectedPauseMin = 45;
                        break;
                    case 7:
                        selectedPauseMin = 60;
                        break;
                    default:

                }
            }
        });

        // Back presses and outside touches do not close it.
        this.setCancelable(false);

        this.dialogInterface = dialogInterface;

        wheelView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/iransans.ttf"));

        wheelView.setTextSize(16);

        // Resets the wheel and the choice together, so the dialog opens with zero selected even
        // before any selection event.
        wheelView.setCurrentItem(0);
        selectedPauseMin = 0;

        wheelView.setPadding(0, 0, 0, 0);
        wheelView.isCenterLabel(true);
    }

    /**
     * Reports no keyboard shortcut groups for this dialog.
     */
    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
    }

    public interface AddPauseDialogInterface {
        public void getSelectedPauseMinute(int selectedPauseMinute);
    }
}
