/*
 * Shows a wheel of language names taken from a string-array resource. The wheel starts at the
 * index saved under "localetag" and tracks the current index as the user scrolls. Pressing the
 * close button maps that index to a language code, stores both the index and the code in shared
 * preferences, and asks the application object to apply the language. It then passes the localized
 * language name to the caller's listener and closes the dialog. The order of the wheel items must
 * match the switch in onClick: index 0 is "fa", 1 is "en" and 2 is "ar".
 */
package com.obnolix.passenger.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;
import com.obnolix.passenger.ObnolixApplication;
import com.obnolix.passenger.R;
import com.obnolix.passenger.SharedPreferencesManager;
import com.obnolix.passenger.adapter.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class SelectLangDialog extends Dialog implements View.OnClickListener{

	public interface SelectLangInterface
	{
		void langSelected(String langName);
	}
	SelectLangInterface selectLangInterface;
	Context context;
	/**
	 * Mirrors the wheel's selected index. It is set from the saved preference at construction,
	 * updated by the wheel listener and read once when the dialog closes.
	 */
	int selectedLangPosition = 0;
	public SelectLangDialog(final Context context,SelectLangInterface selectLangInterface) {
		super(context);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
	     setContentView(R.layout.select_lang);
	     
	   
	     this.context = context;
	     
	     getWindow().getAttributes().windowAnimations = R.style.slideoutDialogAnimation;
	     ((ViewGroup)getWindow().getDecorView()).getChildAt(0).startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left));
	     
	     
	     this.selectLangInterface = selectLangInterface;
	     
	     getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	     Button closeBtn = findViewById(R.id.closeBtn);
	     closeBtn.setOnClickListener(this);
	     
	     WheelView wheelView = findViewById(R.id.wheelview);
	     wheelView.setTextSize(14f);
	     wheelView.setCyclic(false);
	     List<String> langs = new ArrayList<String>();
	     TypedArray ta = context.getResources().obtainTypedArray(R.array.lang_array);
	     for(int i = 0;i<ta.length();i++)
	     {
	    	 // Prefixing an empty string turns each CharSequence entry into a String, so a null
	    	 // entry becomes the text "null".
	    	 langs.add(""+ta.getText(i));
	     }
	     // The resource array must be recycled after use, and every entry has already been copied
	     // into langs by this point.
	     ta.recycle();
	     
	     
	     wheelView.setAdapter(new ArrayWheelAdapter(langs));
	     wheelView.setOnItemSelectedListener(new OnItemSelectedListener() {
				
				@Override
				public void onItemSelected(int index) {
					selectedLangPosition = index;
					
				}
			});
	     setCancelable(true);
	     Typeface iranFont = Typeface.createFromAsset(context.getAssets(), "fonts/iransans.ttf");
	     wheelView.setTypeface(iranFont);
	     wheelView.setTextSize(16);
	     wheelView.setCurrentItem(SharedPreferencesManager.read("localetag", 0));
		// Both reads default to 0, so when nothing has been saved yet the wheel and the field both
		// start on the first language.
		selectedLangPosition = SharedPreferencesManager.read("localetag", 0);
		wheelView.setPadding(0,0, 0, 0);
		wheelView.isCenterLabel(true);
		wheelView.setDividerType(WheelView.DividerType.WRAP);
	}


	@Override
	public void onClick(View v) {
		String langCode = "fa";
		String langName = "";
		// For example, a wheel left at index 1 saves localetag 1 and localekey "en". An index
		// outside 0 to 2 falls to default, which keeps "fa" and passes an empty name to the
		// listener.
		switch (selectedLangPosition) {
		case 0:
			langCode = "fa";
			langName = context.getString(R.string.farsi_str);
			break;
		case 1:
			langCode = "en";
			langName = context.getString(R.string.english_str);
			break;
		case 2:
			langCode = "ar";
			langName = context.getString(R.string.arabic_str);
			break;
			
		default:
			break;
		}
		// The index saved here is the one the constructor restores the next time the dialog opens.
		SharedPreferencesManager.write("localetag", selectedLangPosition);
		SharedPreferencesManager.write("localekey", langCode);
		// This cast requires the context given to the constructor to be an Activity.
		ObnolixApplication app =	(ObnolixApplication) ((Activity)context).getApplication();
		app.changeLanguage(context);
		selectLangInterface.langSelected(langName);
		dismiss();
	}
	
	
	

}
