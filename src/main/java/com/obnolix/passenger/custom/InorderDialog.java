/*
 * Offers ten pause lengths on a non-cyclic wheel and hands the choice back through
 * InorderDialogInterface. show records the pause value in effect as the dialog opens, and each
 * wheel move updates the shared value and shownIndex. The confirm button applies the shown value,
 * fires both callbacks and dismisses. The dialog is not cancelable, so back presses and outside
 * touches do not close it.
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

/**
 * Wheel picker for a pause length. Each wheel move writes straight into
 * Passenger.TTransitInfo.pauseMinutes, before any confirmation; confirming writes the shown one.
 */
public class InorderDialog extends Dialog {
    int[] timeVal;
    InorderDialogInterface dialogInterface;
    /**
     * Captured by show and passed unchanged to getSelectedTimeAndLastPauseMin, so the caller
     * receives the value from before any wheel move, even though each move overwrites the shared
     * field.
     */
    int lastPauseMinut;
    // The wheel's shown index; it starts on the first item.
    int shownIndex;

    @Override
    public void show() {
        super.show();
        lastPauseMinut = Passenger.TTransitInfo.pauseMinutes;
    }

    public InorderDialog(Context context, InorderDialogInterface dialogInterface) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pause_list_popup);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.dialogInterface=dialogInterface;
        Button button=findViewById(R.id.closeBtn);
        button.setText(context.getString(R.string.verify_inorder_min));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the wheel untouched, shownIndex is 0 and confirming sets 90 minutes;
                // getSelectedTime runs before getSelectedTimeAndLastPauseMin.
                Passenger.TTransitInfo.pauseMinutes=timeVal[shownIndex];
                InorderDialog.this.dialogInterface.getSelectedTime();
                InorderDialog.this.dialogInterface.getSelectedTimeAndLastPauseMin(lastPauseMinut);
                dismiss();
            }
        });
        WheelView wheelView=findViewById(R.id.wheelview);
        wheelView.setTextSize(16);
        wheelView.setCyclic(false);
        timeVal=new int[10];

        // Fills 90, 120, … 360 in 30-minute steps, so index i holds 90 + 30·i and index 3 holds
        // 180. The wheel labels come from the string array and are matched to timeVal only by
        // position.
        int timStart=90;
        for(int i=0;i<timeVal.length;i++){
            timeVal[i]=timStart;
            timStart+=30;
        }
        List<String> list=new ArrayList<>();
        TypedArray typedArray=context.getResources().obtainTypedArray(R.array.inorder_time_array);
        for(int i=0;i<typedArray.length();i++){
            // Appending "" turns each CharSequence into a String for the adapter.
            list.add(typedArray.getText(i)+"");
        }
        // Frees the TypedArray once the labels have been copied out.
        typedArray.recycle();
        wheelView.setAdapter(new ArrayWheelAdapter(list));
        wheelView.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // Fires only when the wheel moves, so the confirm button applies shownIndex.
                Passenger.TTransitInfo.pauseMinutes=timeVal[index];
                shownIndex=index;
            }
        });
        setCancelable(false);
        Typeface typeface = Typeface.createFromAsset(context.getAssets(),"fonts/iransans.ttf");
        wheelView.setTypeface(typeface);
    }

    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {

    }

    public interface InorderDialogInterface{

        void getSelectedTime();
        void getSelectedTimeAndLastPauseMin(int lastTime);
    }
}
