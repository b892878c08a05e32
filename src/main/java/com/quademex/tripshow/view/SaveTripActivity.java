/*
 * Lets the user title a trip, pick a cover photo from the camera or the gallery and set a public
 * flag, then either stores a new trip locally or sends edits of an existing trip to the server.
 * The intent extra "Edit" picks the mode: 0 builds a new trip from the selected images, play
 * actions, voice file and duration passed in extras, and any other value edits a Trips object from
 * the extras. A new save runs SaveTripThread off the UI thread; it writes the trip, its actions
 * and its images to the database and then posts message 1 to MyHandler on the main thread.
 * MyHandler starts the sync service when online, returns to the main screen and closes the
 * activity. Cover choices pass through onActivityResult, which re-encodes the picture, copies it
 * into the cover folder and records the copy's path in imageFile; both save paths read that path.
 */
package com.quademex.tripshow.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.vgapp.tripshow.http.HttpHandler;
import com.quademex.tripshow.MainActivity;
import com.quademex.tripshow.R;
import com.quademex.tripshow.bean.Actions;
import com.quademex.tripshow.bean.Image;
import com.quademex.tripshow.bean.PlayAction;
import com.quademex.tripshow.bean.Trips;
import com.quademex.tripshow.common.AppConfig;
import com.quademex.tripshow.common.AppContext;
import com.quademex.tripshow.db.DatabaseHelper;
import com.quademex.tripshow.db.TripDataService;
import com.quademex.tripshow.media.ImageManager;
import com.quademex.tripshow.service.SyncTripService;
import com.quademex.tripshow.util.StringUtils;
import com.quademex.tripshow.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the form state in fields shared by the click listeners, onActivityResult, the worker
 * thread and the handler.
 */
public class SaveTripActivity extends Activity {

	private AppContext mContext;
	private DatabaseHelper dbHelper;
	private TripDataService dbService;
	private static final String TAG = SaveTripActivity.class.getSimpleName();
	private EditText mTitle;
	private Button mSaveBtn;
	private Button mPreviewBtn;
	private ImageButton mBackBtn;
	private ImageView mCoverView;
	/**
	 * Last decoded cover bitmap; recycled in onDestroy.
	 */
	private Bitmap thumbnail = null;
	/**
	 * JPEG bytes at quality 80 of the most recently chosen cover.
	 */
	private byte[] cover;
	private CheckBox mPublicCheck;
	private String userId;
	private ArrayList<Image> selected;
	private ArrayList<PlayAction> selectedAction;
	/**
	 * Target file that the camera writes into; it is deleted once its contents are copied to the
	 * cover folder.
	 */
	private File coverFile;
	/**
	 * Path of the cover to store or upload; an empty string means no cover, and save refuses to
	 * continue in that case.
	 */
	private String imageFile;
	/**
	 * Path of the voice recording; set only in new-trip mode.
	 */
	private String finalFileName;
	private Trips mTrip;
	private Dialog dialog;
	private Dialog reRecordDialog;
	private ImageView mSynLoading;
	/**
	 * 0 means new trip; any other value, including the default 1 for a missing extra, means edit.
	 */
	private int isEdit = 1;
	/**
	 * Row id from insertTrip, written on the worker thread and read by MyHandler to tell the sync
	 * service which trip to send.
	 */
	private int mTripId;
	private ImageView loadingView;
	/**
	 * Trip duration from the "duration" extra, 0 when absent.
	 */
	private int timeCount;
	private LinearLayout loadinglayout;
	
	/**
	 * Handler() binds to the looper of the constructing thread, which is the main thread for an
	 * activity, so messages from SaveTripThread run on the UI thread.
	 */
	private MyHandler mHandler = new MyHandler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = (AppContext)getApplication();
		fb = FinalBitmap.create(mContext);
		// Loads images through FinalBitmap and has it recycle bitmaps immediately.
		fb.configRecycleImmediately(true);
		setContentView(R.layout.activity_saveguide);
		dbHelper = new DatabaseHelper(mContext.getApplicationContext());
		dbService = new TripDataService(mContext.getApplicationContext());
		mBackBtn = (ImageButton) findViewById(R.id.edit_left_back);
		mBackBtn.setOnClickListener(back);
		mSaveBtn = (Button)findViewById(R.id.navi_save);
		mSaveBtn.setOnClickListener(save);
		
		mPreviewBtn = (Button)findViewById(R.id.preview_btn);
		mPreviewBtn.setOnClickListener(preview);
		mSynLoading = (ImageView) findViewById(R.id.navi_loading);
		
		mTitle = (EditText)findViewById(R.id.trip_title);
		mCoverView = (ImageView)findViewById(R.id.cover);
		mCoverView.setOnClickListener(pickimage);
		isEdit = getIntent().getIntExtra("Edit", 1);
		
		mPublicCheck = (CheckBox)findViewById(R.id.set_public);
		
		loadingView = (ImageView) findViewById(R.id.loading);
		loadinglayout = (LinearLayout) findViewById(R.id.layout_loading);
		// In new-trip mode the first selected image becomes the default cover, so the "selected"
		// list must be non-null and non-empty or get(0) throws.
		if(isEdit == 0) {
			selected = (ArrayList<Image>) getIntent().getSerializableExtra("selected");
			selectedAction = (ArrayList<PlayAction>) getIntent().getSerializableExtra("action");
			finalFileName = getIntent().getStringExtra("voice");
			timeCount = getIntent().getIntExtra("duration", 0);
			mPublicCheck.setChecked(true);
			fb.display(mCoverView, selected.get(0).getSourcePath(), 1000, 1000);
    	   	mCoverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    	   	imageFile = selected.get(0).getSourcePath();
		} else {
			// Edit mode requires a non-null "Trips" extra; its name, cover and public flag prefill
			// the form.
			mTrip = (Trips)getIntent().getSerializableExtra("Trips");
			if(!"".equals(mTrip.getName())) {
				mTitle.setText(mTrip.getName());
                // 移动光标至文字结尾
                mTitle.setSelection(mTrip.getName().length());
			} else
				mTitle.setText("");
			// Starts with no cover, so a trip without a stored cover must get one before save
			// accepts it.
			imageFile = "";
			cover = null;
			if(mTrip.getCover() != null && !"".equals(mTrip.getCover())) {
				fb.display(mCoverView, mTrip.getCover(), 1000, 1000);
	    	   	mCoverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    	   	imageFile = mTrip.getCover().toString();
			}
			if(mTrip.getIsPublic() == 1) 
				mPublicCheck.setChecked(true);
			else
				mPublicCheck.setChecked(false);
			// Preview is hidden because it needs the image, action and voice extras that only
			// new-trip mode receives.
			mPreviewBtn.setVisibility(View.GONE);
		}
		// Camera output file in the external storage root; created once per activity, so every
		// camera capture reuses this name.
		coverFile = new File(Environment.getExternalStorageDirectory(), "tripshow"+SystemClock.currentThreadTimeMillis()+".jpg");
		
		// Spin animation played on mSynLoading while the local save runs.
		rotateAnimation = AnimationUtils.loadAnimation(mContext, R.anim.rotate_sync);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dbHelper.close();
		// Releases the database helper and the trip data service opened in onCreate.
		dbService.clear();
		if(thumbnail != null)
			thumbnail.recycle();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 comes from the camera choice and 2 from the gallery choice in pickimage;
		// cancelled results are ignored.
		if(resultCode == RESULT_OK) {
			if(requestCode == 1) {
				try {
					// Decodes the camera file scaled against 640x960, then passes it with the same
					// path through getRotatedBitmap.
					thumbnail = ImageManager.decodeScaledBitmapFromSdCard(coverFile.getAbsolutePath(), 640, 960);
					thumbnail = ImageManager.getRotatedBitmap(coverFile.getAbsolutePath(), thumbnail);
					ByteArrayOutputStream big = new ByteArrayOutputStream();  
			        thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, big);
			        cover = big.toByteArray();
					mCoverView.setImageBitmap(thumbnail);
					mCoverView.setScaleType(ImageView.ScaleType.CENTER_CROP);

					// Copies the re-encoded JPEG into the cover folder under a millisecond-stamped
					// name, creating the folder if needed.
					String path = AppConfig.IMAGE_COVER_DIR;
					String name = "tripshow"+System.currentTimeMillis()+".jpg";
					File dir = new File(path);
					if(!dir.exists())
						dir.mkdirs();
					FileOutputStream fos = new FileOutputStream(path + name);
					fos.write(big.toByteArray());
					fos.close();
					big.close();
					// Deletes the camera temp file only after the copy is written; imageFile
					// switches to the copy last, so any exception before it leaves the old cover
					// path in place.
					coverFile.delete();
					imageFile = path + name;
				} catch(Exception e) {
					Log.e(TAG, e.toString());
				}
			} else if(requestCode == 2) {
				// Resolves the gallery content Uri to a file path through the MediaStore DATA
				// column.
				Uri selectedImage = data.getData();
				String[] filePath = {MediaStore.Images.Media.DATA};

				Cursor c = getContentResolver().query(selectedImage,filePath,
						null,null,null);

				c.moveToFirst();
				int columnIndex = c.getColumnIndex(filePath[0]);


				String picturePath = c.getString(columnIndex);
				c.close();  
				// Decodes scaled against 690x640; if decoding yields null the method returns and
				// the earlier cover stays.
				thumbnail = ImageManager.decodeScaledBitmap(picturePath,690,640);
				thumbnail = ImageManager.getRotatedBitmap(picturePath, thumbnail);
				if(thumbnail == null)
					return;
				Log.w("path of image from gallery......******************.........", picturePath+"");
				mCoverView.setImageBitmap(thumbnail);
				mCoverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageFile = picturePath;
				try {
					ByteArrayOutputStream bytearr = new ByteArrayOutputStream();  
					thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, bytearr);  
					cover = bytearr.toByteArray();
					// Closing a ByteArrayOutputStream has no effect, so toByteArray below still
					// returns the encoded bytes.
					bytearr.close();
					String path = AppConfig.IMAGE_COVER_DIR;
					String name = "tripshow"+System.currentTimeMillis()+".jpg";
					File dir = new File(path);
					if(!dir.exists())
						dir.mkdirs();
					FileOutputStream fos = new FileOutputStream(path + name);
					// imageFile was first set to the gallery path; it becomes the copy's path only
					// once the output file is opened, so if opening fails the gallery path
					// remains.
					imageFile = path + name;
					fos.write(bytearr.toByteArray());
					fos.close();
				} catch(IOException e) {
					e.printStackTrace();
				}

			}
		}
	}
	/**
	 * annotation:保存到本地数据库
	 */
	public void save2Local() {
		// Hides the save button while the worker runs, so the same trip cannot be inserted twice
		// from repeated taps.
		Thread st = new Thread(new SaveTripThread());
		st.start();
		mSaveBtn.setVisibility(View.GONE);
		mSynLoading.setVisibility(View.VISIBLE);
		mSynLoading.startAnimation(rotateAnimation);
	}
	/**
	 * annotation:更新到服务器
	 */
	public void updateTrips() {
		// When offline, shows a toast and sends nothing.
		if(!Tools.isNetworkConnected(this)) {
			Toast.makeText(this, mContext.getResources().getString(R.string.network_tips_text), Toast.LENGTH_SHORT).show();
		} else {
			 String url = "http://api.example/trips.cfc?method=addTrip";
			   RequestParams params = new RequestParams();
			   params.put("userid", mContext.getLoginUid());
			   // The voice name gets the current millisecond time appended, so each upload sends a
			   // different value.
			   params.put("voice", mTrip.getVoiceName() + System.currentTimeMillis());
			   params.put("tripid", mTrip.getSyncKey());
			   params.put("duration", mTrip.getDurationTime());
			   // Attaches the cover file only when the path is non-empty and the file exists;
			   // otherwise the request carries no coverimg part.
			   if(!"".equals(imageFile) && new File(imageFile).exists()) {
				   try {
					   params.put("coverimg", new File(imageFile));
				   } catch(FileNotFoundException e) {
					   
				   }
			   }
			   if(mPublicCheck.isChecked())
				   params.put("ispublic", "1");
			   else
				   params.put("ispublic", "0");
			   params.put("name", mTitle.getText().toString());
			   HttpHandler.post(url, params, new AsyncHttpResponseHandler() {
				      @Override
				      public void onSuccess(String response) {
				          try {
				        	  // The response must be JSON with a boolean SUCCESS; true shows a
				        	  // toast and closes the screen, and false or unparsable JSON shows
				        	  // the failure toast.
				        	  if(new JSONObject(response).getBoolean("SUCCESS")) {
				        		  Toast.makeText(mContext, mContext.getResources().getString(R.string.update_profile_success_text), Toast.LENGTH_SHORT).show();
				        		  finish();
				        	  } else {
				        		  Toast.makeText(mContext, mContext.getResources().getString(R.string.load_data_failed_text), Toast.LENGTH_SHORT).show();
				        	  }
				          } catch(JSONException e) {
				        	 Toast.makeText(mContext, mContext.getResources().getString(R.string.load_data_failed_text), Toast.LENGTH_SHORT).show(); 
				          }
				      }

					@Override
					public void onFailure(Throwable e, String response) {
					}
			   });
		}
	}
	/**
	 * Runs on the main thread and handles only message 1, which marks the end of a local save.
	 */
	class MyHandler extends Handler {
        public MyHandler() {}
        public MyHandler(Looper L) {
            super(L);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 1) {
            	//启动后台同步服务
            	if(Tools.isNetworkConnected(mContext)) {
            		Intent serviceIntent = new Intent(mContext.getApplicationContext(), SyncTripService.class);
            		serviceIntent.putExtra("TripId", mTripId);
            		mContext.startService(serviceIntent);
            		mSynLoading.setVisibility(View.GONE);
					mSynLoading.clearAnimation();
					Intent intent = new Intent(mContext, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
            	}
            	finish();
            }
            
        }
	}
	/**
	 * Builds the Trips record from the form and the intent data, then inserts the trip, its
	 * actions and its images in that order, because each child row needs the trip id returned by
	 * the first insert.
	 */
	class SaveTripThread implements Runnable {
		
		@Override
		public void run() {
			mContext.initLoginInfo();
			userId = mContext.getLoginUid();
			Trips trip = new Trips();
			long time = System.currentTimeMillis();
			trip.setName(mTitle.getText().toString());
			trip.setActions(selectedAction);
			trip.setImages(selected);
			trip.setCreatetime(time);
			// The sync key is the user id followed by the 14-digit creation time, so user "u7"
			// gets "u7" plus 14 digits; actions and images copy this key.
			trip.setSyncKey(userId+StringUtils.toFormatDate(time,
				    "yyyyMMddHHmmss") );
			// Sync flag 0 marks the trip as not yet sent to the server.
			trip.setSync(0);
			if(mPublicCheck.isChecked())
				trip.setIsPublic(1);
			else
				trip.setIsPublic(0);
			trip.setCover(imageFile);
			trip.setUserId(userId);
			trip.setVoice(finalFileName);
			//计算该trip持续时间
			trip.setDurationTime(timeCount);
			//插入到本地数据库
			mTripId = (int) dbHelper.insertTrip(trip , mContext.getLoginUid());
			Iterator<PlayAction> itr = selectedAction.iterator();
			while(itr.hasNext()) {
				// Each PlayAction in the list must be an Actions instance at runtime, or this cast
				// throws.
				Actions action = (Actions) itr.next();
				action.setTripId(mTripId);
				action.setTripSyncKey(trip.getSyncKey());
				dbHelper.insertAction(mTripId, action);
			}
			Iterator<Image> itr1 = selected.iterator();
			while(itr1.hasNext()) {
				Image image = itr1.next();
				image.setTripId(mTripId);
				image.setTripSyncKey(trip.getSyncKey());
				// The image sync key joins the device UDID with the image's creation time.
				image.setSyncKey(Tools.getUDID(mContext)+image.getCreateTime());
				image.setIsSync(0);
				dbHelper.insertImage(mTripId, image);
			}
			// Signals MyHandler that every insert has finished.
			Message msg = new Message();
            msg.what = 1;
            mHandler.sendMessage(msg);
		}

	}
	
	private View.OnClickListener save = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Hides the soft keyboard before the checks so toasts are not covered.
			imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);   
	        if (imm.isActive()){   
	            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	        }
			// Checks the title first, then the cover; a title of only spaces passes because only
			// the exact empty string is rejected.
			if("".equals(mTitle.getText().toString())) {
				Toast.makeText(SaveTripActivity.this, mContext.getResources().getString(R.string.input_trip_text), Toast.LENGTH_SHORT).show();
			} else if(imageFile == "") {
				Toast.makeText(SaveTripActivity.this, mContext.getResources().getString(R.string.input_trip_cover_text), Toast.LENGTH_SHORT).show();
			} else if(isEdit == 0){
				save2Local();
			} else {
				//编辑
				int isPublic = mTrip.getIsPublic();
				if(mPublicCheck.isChecked())
					isPublic = 1;
				else
					isPublic = 0;
				updateTrips();
			}
		}
	};
	
	@SuppressLint("NewApi")
	private View.OnClickListener back = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// In edit mode back closes at once; in new-trip mode a confirmation dialog appears,
			// built once and reused, where confirming discards the trip and cancelling keeps the
			// form.
			if(1 == isEdit) {
				finish();
			} else {
				if (reRecordDialog == null) {
					reRecordDialog = new AlertDialog.Builder(SaveTripActivity.this, AlertDialog.THEME_TRADITIONAL).setCancelable(false)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle(R.string.cancel_alert_tips)
							.setPositiveButton(R.string.sure_btn_text,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											finish();
										}
									})
							.setNegativeButton(R.string.cancel_btn_text,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).create();
				}
				if(!reRecordDialog.isShowing())
					reRecordDialog.show();
			}
		}
	};
	/**
	 * Opens ShowTripActivity with the same images, actions and voice file, with Preview set to 1;
	 * the button is shown only in new-trip mode.
	 */
	private View.OnClickListener preview = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, ShowTripActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("selected", selected);
			bundle.putSerializable("action", selectedAction);
			bundle.putString("voice", finalFileName);
			bundle.putInt("Preview", 1);
			intent.putExtras(bundle);

			startActivity(intent);
		}
	};
	private FinalBitmap fb;
	private InputMethodManager imm;
	private Animation rotateAnimation = null;
	/**
	 * Builds the source chooser once. Item 0 launches camera capture into coverFile with request
	 * 1; the other item opens the gallery picker with request 2. Results arrive in
	 * onActivityResult.
	 */
	private View.OnClickListener pickimage = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (dialog == null) {
				 dialog = new AlertDialog.Builder(SaveTripActivity.this)
				.setItems(new String[] { "相机", "相册" }, new DialogInterface.OnClickListener()
				{
					
					public void onClick(DialogInterface dialog, int which)
					{
						if (which == 0){
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(coverFile));
				    		startActivityForResult(intent,1);
						} else {
							Intent intent = new Intent(Intent.ACTION_PICK,  
                                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intent, 2);
						}
					}
				}).setTitle(mContext.getResources().getString(R.string.pick_avatar_text)).create();
			}
			// Skips show() while the dialog is already on screen.
			if(!dialog.isShowing())
					dialog.show();
		}
	};
}
