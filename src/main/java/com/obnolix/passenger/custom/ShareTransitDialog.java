/*
 * Opens a dialog that immediately asks the server for a shareable trip link and shows a spinner
 * until the reply arrives. The request posts the stored phone number and password as a multipart
 * form with action "share_this". HttpHandler then calls back into getHttpResponse or
 * getNullHttpResponse on this object. A reply whose "status" is "ok" fills shareLink from its
 * "url" field, and any other status shows the reply's "msg" in a toast. Both buttons do nothing
 * until shareLink is set: one opens the link in WebViewActivity, the other offers it to apps that
 * accept plain text, and each then closes the dialog.
 */
package com.obnolix.passenger.custom;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obnolix.passenger.ConstantsURL;
import com.obnolix.passenger.HttpHandler;
import com.obnolix.passenger.R;
import com.obnolix.passenger.SharedPreferencesManager;
import com.obnolix.passenger.WebViewActivity;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareTransitDialog extends Dialog implements HttpHandler.HttpResponseInterface {

	Context mContext;
	private ProgressBar progressBar;
	HttpHandler httpHandler;
	/**
	 * Scales dp by densityDpi / 160 using the system display metrics rather than this dialog's
	 * context. For example, 40 dp at 480 dpi gives 40 * 3 = 120 px.
	 */
	public int convertDpToPixel(float dp){

		Resources resources = Resources.getSystem();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return Math.round(px);
	}

	/**
	 * Stays null until a reply with status "ok" arrives. Both button handlers check it, so taps
	 * before then are ignored.
	 */
	String shareLink;
	Button shareBtn,openBtn;
	public ShareTransitDialog(Context context) {
		super(context);
		this.mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_transit);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		httpHandler = new HttpHandler(mContext,this);
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		CardView cardView = findViewById(R.id.loading_share_cardview);
		ViewGroup.LayoutParams params=cardView.getLayoutParams();
		// The card spans the screen width minus 40 dp in total. On a 1080 px screen at 480 dpi
		// that is 1080 - 120 = 960 px.
		params.width=width-convertDpToPixel(40);
		cardView.setLayoutParams(params);

		setCancelable(true);
		openBtn = findViewById(R.id.openBtn);
		openBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(shareLink!=null)
				{
					Intent intent = new Intent(mContext,WebViewActivity.class);
					intent.putExtra("url", shareLink);
					mContext.startActivity(intent);
					dismiss();
				}
				
			}
		});
		shareBtn = findViewById(R.id.shareBtn);
		shareBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(shareLink!=null)
				{
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
					sendIntent.setType("text/plain");
					try {
						// The chooser lets the user pick the receiving app. If the start fails
						// with ActivityNotFoundException, the error is swallowed and the dialog
						// still closes.
						mContext.startActivity(Intent.createChooser(sendIntent, "Send OBNOLIX..."));
					}
					catch(ActivityNotFoundException e){}
					dismiss();
				}
			}
		});

		// This must be assigned before getShareTransitLink runs below, because that method shows
		// the spinner right away.
		progressBar = findViewById(R.id.progressBar);
		final int color =  Color.parseColor("#7c0276");
		progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
		getShareTransitLink();
	}
	void getShareTransitLink()
	{
		progressBar.setVisibility(View.VISIBLE);
		String tel = SharedPreferencesManager.readTel();
		String pass = SharedPreferencesManager.readPass();
		RequestBody formBody = new MultipartBuilder().type(MultipartBuilder.FORM)
				.addFormDataPart("tel", tel)
				.addFormDataPart("password", pass)
				.addFormDataPart("action", "share_this")
				.build();
		// The tag passed here is not checked by either callback, since this dialog sends only one
		// kind of request.
		httpHandler.sendRequest("share_this", ConstantsURL.shareThisTrip, formBody);
	}

	@Override
	public void getHttpResponse(String tag, String response) {
		progressBar.setVisibility(View.INVISIBLE);
		try {
			JSONObject json = new JSONObject(response);
			// getString throws JSONException when "status", "url" or "msg" is missing. That case
			// lands in the catch and shows the generic server error toast instead.
			if(json.getString("status").equals("ok"))
			{
				shareLink = json.getString("url");
			}
			else
			{
				Toast.makeText(mContext, json.getString("msg"), Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(mContext, mContext.getString(R.string.server_error_responding), Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void getNullHttpResponse(String tag) {
		progressBar.setVisibility(View.INVISIBLE);
		// An empty response is reported as a connectivity problem. shareLink stays null, so both
		// buttons remain inert until the dialog is reopened.
		Toast.makeText(mContext, mContext.getString(R.string.check_internet_access), Toast.LENGTH_LONG).show();

	}

}
