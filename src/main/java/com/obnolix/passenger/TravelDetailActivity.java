/*
 * Shows one trip's details from the TravelObject passed as the "travelObject" extra: addresses,
 * driver and car, rating, pause, return, service type, payment, discount, times, trip code and map
 * snapshot. Numeric codes in the object choose which rows are hidden and which labels are shown.
 * Avatar and snapshot images load through a Volley ImageLoader backed by a small in-memory cache.
 * The screen's own request queue is stopped in onDestroy.
 */
package com.obnolix.passenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.obnolix.passenger.DataUtils.RoundedCornerNetworkImageView;
import com.obnolix.passenger.DataUtils.TravelObject;

import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TravelDetailActivity extends AppCompatActivity {

	TextView srcTxt, dstTxt, dst2Txt, carNameTxt, driverNameTxt, pauseMinTitleTxt, pauseTitleTxt, serviceTypeTxt,
			payedPriceTxt, payModeTxt, tripCodeTxt, startTimeTxt, endTimeTxt, discountPriceTxt, returnTxt;
	RatingBar ratingBar;
	TravelObject travelObject;
	NetworkImageView snapShotImg;
	RoundedCornerNetworkImageView avatar;
	LinearLayout inOrderLayout, returnLayout, dst2Layout;
	RequestQueue mRequestQueue;
	ImageLoader mImageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((ObnolixApplication) getApplication()).changeLanguage(this);
		setContentView(R.layout.travel_detail);

		// This request queue belongs to this screen alone and is stopped in onDestroy.
		mRequestQueue = Volley.newRequestQueue(this);
		mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
			// LruCache's default sizeOf counts entries, so the cache holds at most 10 bitmaps by
			// URL and evicts the least recently used.
			private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(10);

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				mCache.put(url, bitmap);
			}

			@Override
			public Bitmap getBitmap(String url) {
				return mCache.get(url);
			}
		});
		// The activity needs extras that carry "travelObject". Without extras, getExtras() returns
		// null and this line throws.
		travelObject = (TravelObject) getIntent().getExtras().getSerializable("travelObject");

		dst2Layout = findViewById(R.id.dst2Layout);
		inOrderLayout = findViewById(R.id.inOrderLayout);
		returnLayout = findViewById(R.id.returnLayout);
		dst2Txt = findViewById(R.id.dst2Txt);
		srcTxt = findViewById(R.id.srcTxt);
		dstTxt = findViewById(R.id.dstTxt);
		carNameTxt = findViewById(R.id.carNameTxt);
		pauseMinTitleTxt = findViewById(R.id.pauseMinTitleTxt);
		pauseTitleTxt = findViewById(R.id.pauseTitleTxt);
		driverNameTxt = findViewById(R.id.driverNameTxt);
		ratingBar = findViewById(R.id.score_rate);
		serviceTypeTxt = findViewById(R.id.serviceTypeTxt);
		payedPriceTxt = findViewById(R.id.payedPriceTxt);
		payModeTxt = findViewById(R.id.payModeTxt);
		startTimeTxt = findViewById(R.id.startTimeTxt);
		endTimeTxt = findViewById(R.id.endTimeTxt);
		tripCodeTxt = findViewById(R.id.tripCodeTxt);
		snapShotImg = findViewById(R.id.snapShotImg);
		avatar = findViewById(R.id.avatar);
		discountPriceTxt = findViewById(R.id.discountPriceTxt);
		returnTxt = findViewById(R.id.returnTxt);
		setDriverAvatar(travelObject.getAvatar());

		srcTxt.setText(travelObject.getSrcTitle());
		dstTxt.setText(travelObject.getDstTitle());
		// A blank second destination, after trimming, hides its row. getDst2Title must not be
		// null.
		if (travelObject.getDst2Title().trim().equals("")) {
			dst2Layout.setVisibility(View.GONE);
		} else {
			dst2Txt.setText(travelObject.getDst2Title());
			dst2Layout.setVisibility(View.VISIBLE);
		}
		// Selected text views can marquee-scroll long text if the layout uses marquee ellipsizing.
		dstTxt.setSelected(true);
		srcTxt.setSelected(true);
		dst2Txt.setSelected(true);
		// The average rating arrives as a string, and a non-numeric value throws
		// NumberFormatException.
		ratingBar.setRating(Float.parseFloat(travelObject.getAvgRate()));
		driverNameTxt.setText(travelObject.getlName() + " " + travelObject.getfName());
		carNameTxt.setText(travelObject.getCarName());

		// A pause of 0 hides the row. Otherwise the label depends on whether inOrder is 1, and a
		// pause of 5 shows "5" followed by the minute label.
		if (travelObject.getPause() == 0) {
			inOrderLayout.setVisibility(View.GONE);
		} else {
			inOrderLayout.setVisibility(View.VISIBLE);
			if (travelObject.getInOrder() == 1) {
				pauseMinTitleTxt.setText(getString(R.string.pause_inoder));
			} else {
				pauseMinTitleTxt.setText(getString(R.string.pause_min));
			}
			pauseTitleTxt.setText(travelObject.getPause() + " " + getString(R.string.minute));
		}

		if (travelObject.getHasReturn() == 0) {
			returnLayout.setVisibility(View.GONE);
		} else {
			returnLayout.setVisibility(View.VISIBLE);
			returnTxt.setText(getString(R.string.have_str));
		}

		// Status codes 3, 2 and 1 get their labels. Any other code leaves the layout's default
		// text.
		if (travelObject.getServiceStatus() == 3) {
			serviceTypeTxt.setText(getString(R.string.gold));
		} else if (travelObject.getServiceStatus() == 2) {
			serviceTypeTxt.setText(getString(R.string.women));
		} else if (travelObject.getServiceStatus() == 1) {
			serviceTypeTxt.setText(getString(R.string.ding));
		}
		payedPriceTxt.setText(travelObject.getP_price() + " " + getString(R.string.toman_str));
		if (travelObject.getPaymentMode() == 1) {
			payModeTxt.setText(getString(R.string.credit_str));
		} else if (travelObject.getPaymentMode() == 2) {
			payModeTxt.setText(getString(R.string.cash_str));
		}
		// The discount is parsed as an int, and a non-integer throws. A value above 0, such as
		// "2000", is shown with the currency label. Zero or a negative value hides the discount
		// row.
		if (Integer.parseInt(travelObject.getOff()) > 0) {
			discountPriceTxt.setText(travelObject.getOff() + " " + getString(R.string.toman_str));
		} else {
			findViewById(R.id.discountLayout).setVisibility(View.GONE);
		}

		// Each time string must have at least two space-separated parts, or indexing [1] throws.
		// "A B" is shown as A, the hour label, then B.
		String [] startArray = travelObject.getStartTime().split(" ");
		String [] endArray = travelObject.getEndTime().split(" ");
		startTimeTxt.setText(startArray[0] + " " + getString(R.string.hour) + " " + startArray[1]);
		endTimeTxt.setText(endArray[0] + " " + getString(R.string.hour) + " " + endArray[1]);

		tripCodeTxt.setText(travelObject.getTravelCode());

		setSnapshot(travelObject.getSnap_shot());
		ObnolixApplication application = (ObnolixApplication) getApplication();
		try {
			// A JSONException from changeView is only logged, so the screen still shows.
			application.changeView(this, null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	void setDriverAvatar(String imgLink) {
		// NetworkImageView shows this default while loading, when loading fails, and when no link
		// is given.
		avatar.setDefaultImageResId(R.drawable.man_avatar);
		if (imgLink != null && !imgLink.equals("")) {
			avatar.setImageUrl(imgLink, mImageLoader);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mRequestQueue.stop();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	void setSnapshot(String snap_shot) {
		// A null or empty snapshot link leaves the image as the layout defines it.
		if (snap_shot != null && !snap_shot.equals("")) {
			snapShotImg.setImageUrl(snap_shot, mImageLoader);
		}
	}
}
