/*
 * Displays one day's picture at a time. An AsyncTask asks the feed service for a JSON record at
 * the current day offset and parses it into a PicturePOD. It then downloads and decodes the image
 * and, back on the UI thread, fills the image, date and linked title views. A horizontal fling
 * changes the shared offset field and starts a new task. The fields offset, picturePOD and
 * progressDialog are shared between the gesture listener and every task, and picturePOD keeps the
 * last accepted record so a response for the same date can be skipped.
 */
package pl.talrerix.pictureoftheday;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a picture of the day fetched from the feed service; horizontal swipes
 * browse to other days.
 */
public class PictureLoadActivity extends Activity {
	/**
	 * The day offset is appended to this prefix as decimal text, so offset 3 ends the request with
	 * "offset=3".
	 */
	static final String SERVICE_URL = "http://pictures.example/feed.php?offset=";

	/**
	 * Both the horizontal distance in pixels and the horizontal velocity must strictly exceed
	 * these values before a fling counts as a swipe.
	 */
	static final int SWIPE_THRESHOLD = 100;
	static final int SWIPE_VELOCITY_THRESHOLD = 100;

	TextView pictureTitleLink;
	TextView pictureDate;
	ImageView picture;

	DownloadPicture downloadPictureAsyncTask;

	ProgressDialog progressDialog;

	/**
	 * Last record accepted by a task; its date is compared with each new record to detect a
	 * repeat.
	 */
	PicturePOD picturePOD;
	/**
	 * Days back from the newest picture, where 0 is the latest; only the swipe listener and the
	 * repeat check in doInBackground change it.
	 */
	int offset = 0;

	// Add swipe gestures support
	private GestureDetectorCompat mDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_picture_load);

		mDetector = new GestureDetectorCompat(this,
				new SwipeGestureListener());

		this.pictureTitleLink = this.findViewById(R.id.picture_title_link);
		this.pictureDate=this.findViewById(R.id.picture_date);
		this.picture = this.findViewById(R.id.current_picture);

		// The first task loads offset 0 at launch; an AsyncTask instance can execute only once, so
		// each swipe builds a new one.
		this.downloadPictureAsyncTask = new DownloadPicture(picture);
		this.downloadPictureAsyncTask.execute(offset);	
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){        
		// The detector calls SwipeGestureListener for these events; its boolean result is not used
		// here.
		this.mDetector.onTouchEvent(event);
		// Be sure to call the superclass implementation
		return super.onTouchEvent(event);
	}

	/**
	 * Returns true only when an active network exists and reports both available and connected;
	 * any exception from the lookup gives false.
	 */
	public boolean isNetworkConnected() {
		boolean isNetworkOk = false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
					Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			isNetworkOk = networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();

		} catch (Exception e) {
			isNetworkOk = false;
		}
		return isNetworkOk;
	}

	/**
	 * onPreExecute runs on the UI thread, doInBackground on a worker thread, and then
	 * onPostExecute or onCancelled runs on the UI thread. The WeakReference keeps the task from
	 * holding the ImageView alive.
	 */
	private class DownloadPicture extends AsyncTask<Integer, Void, Bitmap> {
		private final WeakReference<ImageView> imageRef;
		/**
		 * Marks a repeated date so that onPostExecute leaves the current image and shows no error
		 * toast.
		 */
		private boolean alreadyDownloaded;

		public DownloadPicture(ImageView imageView) {
			super();
			this.imageRef = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = ProgressDialog.show(PictureLoadActivity.this, "Wait", "Downloading picture...");
			progressDialog.setCancelable(true);

			// check network connection
			if (!isNetworkConnected()) {

				Log.i("POD", "network not ok");

				Toast toast = Toast.makeText(PictureLoadActivity.this,
						"Network connection unavailable",
						Toast.LENGTH_LONG);
				toast.show();
				// Cancelling here makes isCancelled true before doInBackground starts, so that
				// method returns null at once, and onCancelled dismisses the dialog.
				cancel(true);
			}
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {

			// stop loading image when not connected
			if (isCancelled()) {
				return null;
			}

			// get picture info data via web service
			PicturePOD newPicture = getPicturePOD(params[0]);
			if (newPicture == null) {
				return null;
			}

			// do not download already downloaded image
			if ((picturePOD != null) && (newPicture.pictureDate.compareTo(picturePOD.pictureDate) == 0)) {
				if (offset > 0) {
					offset--;
				}
				alreadyDownloaded = true;
				return null;
			} else {
				// The record is replaced before the image download, so a failed download still
				// leaves the new record as the one compared next time.
				picturePOD = newPicture;
			}

			Bitmap bm = null;

			try {
				URL aURL = new URL(picturePOD.pictureDownloadURL);
				URLConnection conn = aURL.openConnection();
				conn.connect();

				InputStream is = conn.getInputStream();
				// Any failure while connecting or decoding leaves the bitmap null, which leads to
				// the "Download error" toast.
				BufferedInputStream bis = new BufferedInputStream(is, 8192);
				bm = BitmapFactory.decodeStream(bis);
				bis.close();
				is.close();
			} catch (Exception e) {
				bm = null;
			}

			return bm;
		}

		@Override
		protected void onPostExecute(Bitmap bm) {

			progressDialog.dismiss();

			if (isCancelled()) {
				bm = null;

				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}

			if (bm != null) {
				if (imageRef != null) { 
					ImageView imageView = imageRef.get();
					imageView.setImageBitmap(bm);
					pictureDate.setText(picturePOD.pictureDateStr);

					//build title label html with link if exists
					String titleLabel = "<a href=\"%1s\" >%2s</a> ";
					String titleText = picturePOD.pictureTitle == null ? "" : TextUtils.htmlEncode(picturePOD.pictureTitle);
					// Without a non-empty link, only the escaped title is shown, as plain text.
					String titleHtml = titleText;
					if (picturePOD.pictureLink!=null && picturePOD.pictureLink.length() > 0) {
						titleHtml = String.format(titleLabel,TextUtils.htmlEncode(picturePOD.pictureLink),titleText);
					}
					Log.i("POD", titleHtml);
					pictureTitleLink.setText(Html.fromHtml(titleHtml));
					// LinkMovementMethod makes the anchor in the title respond to taps.
					pictureTitleLink.setMovementMethod(LinkMovementMethod.getInstance());
				}
			} else if (!alreadyDownloaded) {
				Toast toast = Toast.makeText(PictureLoadActivity.this,
						"Download error", Toast.LENGTH_SHORT);
				toast.show();
			}
		}

		@Override
		protected void onCancelled() {

			super.onCancelled();

			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		// get data for decoded json
		private PicturePOD getPicturePOD(int offset) {

			JSONObject jPODObject = null;

			// Offset 5 gives the prefix followed by "5".
			String serviceURL = SERVICE_URL.concat(String.valueOf(offset));

			String jPODObjectEncoded = getJSONParams(serviceURL);
			if (jPODObjectEncoded == null) {
				return null;
			}

			try {
				jPODObject = new JSONObject(jPODObjectEncoded);
				// A JSONException from parsing or from a missing key in the PicturePOD constructor
				// is caught below and ends in null.
				if (jPODObject != null)
					return new PicturePOD(jPODObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		// fetch the response body; null unless the server answers with HTTP 200
		private String getJSONParams(String url) {
			String responseString = null;

			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			try {
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == 200) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Runs after success and after a caught exception alike, releasing the client's
			// connections.
			client.getConnectionManager().shutdown();

			return responseString;
		}
	}

	@SuppressLint("SimpleDateFormat")
	private class PicturePOD {
		String pictureTitle;
		String pictureLink;
		String pictureDownloadURL;
		String pictureDateStr;
		Date pictureDate;

		public PicturePOD(JSONObject jObj) throws JSONException{

			// All four keys are required, because getString throws JSONException when one is
			// missing and the whole record fails. pictureDate stays null when the date text does
			// not parse as yyyy-MM-dd.
			pictureDownloadURL = jObj.getString("file");
			pictureTitle = jObj.getString("title");
			pictureLink = jObj.getString("link");
			pictureDateStr = jObj.getString("date");
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			try {
				pictureDate = format.parse(pictureDateStr);
				System.out.println(pictureDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

	}

	class SwipeGestureListener extends
	GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent event) { 
			return true;
		}

		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2,
				float velocityX, float velocityY) {
			// A positive difference means the finger moved left.
			float diffX = event1.getX() - event2.getX();
			if (Math.abs(diffX) > PictureLoadActivity.SWIPE_THRESHOLD
					&& Math.abs(velocityX) > PictureLoadActivity.SWIPE_VELOCITY_THRESHOLD) {
				// A left swipe moves one day toward the newest picture and stops at 0.
				if (diffX > PictureLoadActivity.SWIPE_THRESHOLD) {
					// swipe left
					if (offset > 0) {
						offset--;
					}
				} else if (diffX < -PictureLoadActivity.SWIPE_THRESHOLD) {
					// swipe right
					offset = (offset % 365)+1;
				}
				downloadPictureAsyncTask = new DownloadPicture(picture);
				downloadPictureAsyncTask.execute(offset);	

			}
			// Returns true for every fling, including ones below the thresholds.
			return true;
		}
	}
}
