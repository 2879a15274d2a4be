/*
 * Shows live video and audio from one P2P camera, chosen by the "did" intent extra, next to a list
 * of doorbell, slot and siren sensors that share the camera's parent item. onCreate finds the
 * camera in WHS.ms_devs and builds the message handler, the sensor list and the layout. It then
 * stops AV on every connected camera and starts AV and audio on the chosen one, with this activity
 * registered as its AV and IO-control listener. Those callbacks become messages on the static
 * mCamViewHandler, which toggles the recording icon or closes the screen when the connection
 * fails. Sensor buttons format a JSON controlItem command and post it to WHS's handler. quit() and
 * onDestroy release the camera the same way and null mCurrentCam so the release runs only once.
 */
package com.fenbevel.ceres.whs;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02hd.P2PDev;
import com.velvalia.liveview.TouchedView;
import com.sollera.unidenhome.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Acts as both the AV listener and the IO-control listener of mCurrentCam, so the same instance
 * must be unregistered in quit() or onDestroy.
 */
public class IPCamControlActivity extends CheckPinlockActivity implements IAVListener, IRecvIOCtrlListener {
	public static String TAG = "IPCamControlActivity";
	Button mBtnExit;
	ImageView mRecordIcon;
	ListView mListView = null;
	FrameLayout mFL = null;
	MyAdapter mMyAdapter = null;
	ArrayList<ItemModel> mRecvItemList = null;
	View mControlView = null;
	private  List<Map<String, Object>> mData;
	private float mScreenWidth;
	private float mScreenHeight;
	
	/**
	 * Passed as the first argument of startAV; it stays 1 when the intent has no "LiveViewType"
	 * extra.
	 */
	int nLiveViewType = 1;
    private TouchedView m_viewLive = null;
    P2PDev mCurrentCam = null;
    /**
     * These start as a 640x480 aspect ratio and are overwritten in initView with the pixel size
     * given to the video view.
     */
    private int mAVFrameWidth = 640 ;
    private int mAVFrameHeight = 480;
    
    // View ID
    private int EXIT_RECORDING_ID = 8999;
    /**
     * Fixed ids let RelativeLayout rules point at sibling views: the list frame is placed ABOVE
     * EXIT_BUTTON_ID and RIGHT_OF or BELOW MONITOR_VIEW_ID.
     */
    private int EXIT_BUTTON_ID = 9000;
    private int MONITOR_VIEW_ID = 9001;
    private int LISTVIEW_FRAMELAYOUT_ID = 9002;
    private int LISTVIEW_ID = 9003;
    
	/**
	 * Static and reassigned by every initCamViewHandler call, so it refers to the handler of the
	 * most recently created instance and is null until the first one runs.
	 */
	private static Handler mCamViewHandler = null;
	/**
	 * Values for Message.what on mCamViewHandler; each one maps to one handleXxx method in
	 * initCamViewHandler.
	 */
	public static final int MONITOR_P2P_CAMERA_STATE_CHAGNE = 200;
	public static final int MONITOR_P2P_CAMERA_AVINFO_DATA = 201;
	public static final int MONITOR_P2P_CAMERA_AVINFO2_DATA = 202;
	public static final int MONITOR_P2P_CAMERA_IOCTRL_DATA = 203;
	public static final int MONITOR_P2P_CAMERA_NEW_SECURITY_CODE = 204;
	
	private ControlBtnListener mBtnListener = new ControlBtnListener();
	
	
	/**
	 * Compared with ItemModel.fullmodelno; buildReceiverItems keeps only the doorbell, slot and
	 * siren models.
	 */
	public static final String SENSOR_MODEL_DOORBELL = "JSW-DoorBell-B099";
	public static final String SENSOR_MODEL_SLOT = "JSW-Slot-B084";
	public static final String SENSOR_MODEL_SIREN = "JSW-Siren-B001";
	public static final String SENSOR_MODEL_DIMMER = "JSW-DIMMER-B091";
	/**
	 * The five %s slots are filled in order with callid (the current time in milliseconds), item
	 * id, value, bind and busname; the dimmer template differs only in using the Percent action.
	 */
	public String DOORBELL_CMD = "{\"callid\":\"%s\",\"method\":\"controlItem\",\"param\":{\"id\":\"%s\",\"action\":\"OnOff\",\"value\":\"%s\",\"bind\":\"%s\",\"busname\":\"%s\"},\"option\":{}}";
	public String SIREN_CMD = "{\"callid\":\"%s\",\"method\":\"controlItem\",\"param\":{\"id\":\"%s\",\"action\":\"OnOff\",\"value\":\"%s\",\"bind\":\"%s\",\"busname\":\"%s\"},\"option\":{}}";
	public String SLOT_CMD = "{\"callid\":\"%s\",\"method\":\"controlItem\",\"param\":{\"id\":\"%s\",\"action\":\"OnOff\",\"value\":\"%s\",\"bind\":\"%s\",\"busname\":\"%s\"},\"option\":{}}";
	public String DIMMER_CMD = "{\"callid\":\"%s\",\"method\":\"controlItem\",\"param\":{\"id\":\"%s\",\"action\":\"Percent\",\"value\":\"%s\",\"bind\":\"%s\",\"busname\":\"%s\"},\"option\":{}}";

	/**
	 * Lets other classes post camera events to the live screen; callers get null before any
	 * instance has run onCreate past the camera lookup.
	 */
	public static Handler getCamViewHandler() {
		return mCamViewHandler;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this. setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL); 
		Intent in = getIntent();
		Bundle b = in.getExtras();
		String did = b.getString("did");
		String passwd = b.getString("passwd");
		nLiveViewType = b.getInt("LiveViewType", 1);
		log("did = " + did);
		// A missing did ends the activity before any handler or view exists; quit() only calls
		// finish() here because mCurrentCam is still null.
		if (did == null) {
			quit();
			return;
		}
		// Linear search on dev_id1; the first matching device wins.
		int size = WHS.ms_devs.size();
		for (int i = 0; i < size; i++) {
			P2PDev dev = WHS.ms_devs.get(i);
			if (did.equals(dev.dev_id1)) {
				mCurrentCam = dev;
				break;
			}
		}
		log("mCurrentCam = " + mCurrentCam);
		// An unknown did also ends the activity, with no listener registered and no AV started.
		if (mCurrentCam == null) {
			quit();
			return;
		}
		// Order matters: the handler must exist before the listeners are registered because every
		// callback posts to mCamViewHandler, and the list must be built before initView because
		// MyAdapter reads mRecvItemList.size().
		initCamViewHandler();
		buildReceiverItems();
		initView();
		// The view is bound to the camera before startAV so the first frames have somewhere to go.
		m_viewLive.attachCamera(mCurrentCam, 0);
		mCurrentCam.setPlaybackPause(false);
		mCurrentCam.setPlaybackEnd(false);
        mCurrentCam.setSound(true);
		mCurrentCam.m_bEnterLiveView = true;
		// Stops AV on every connected camera in the shared list, the chosen one included, so that
		// only the startAV below streams.
		for (P2PDev cam:WHS.ms_devs) {
			if (cam.isConnected()) {
				cam.stopAV();
			}
		}
		mCurrentCam.regRecvIOCtrlListener(this);
        mCurrentCam.regAVListener(this);
        // Bundle.getInt and getLong return 0 when "CamIndex" or "PlaybackTime" is absent.
        mCurrentCam.startAV(nLiveViewType, b.getInt("CamIndex"), b.getLong("PlaybackTime"));
        mCurrentCam.audioStart();
	}
	
	@Override
	protected void onStop() {
		// Audio is stopped whenever the screen is hidden and restarted in onResume; the background
		// flag is set only when isAppOnForeground finds no foreground process for this package.
		super.onStop();
		log("IPCamControlActivity - onStop");
		if (isAppOnForeground() == false) {
    		WHS.mAppRunInBackground = true;
    	}
		if (mCurrentCam != null) {
			mCurrentCam.audioStop();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mCurrentCam != null) {
			mCurrentCam.audioStart();
		}
	}

	@Override
	protected void onDestroy() {
		// If quit() already ran, mCurrentCam is null and only the view detach happens here, so the
		// camera is never released twice.
		log("Ip camera destroy");
		if (m_viewLive != null) {
			m_viewLive.deattachCamera();
		}
		if (mCurrentCam != null) {
			mCurrentCam.unregRecvIOCtrlListener(this);
			mCurrentCam.unregAVListener(this);
			mCurrentCam.stopAV();
			mCurrentCam.audioStop();
			mCurrentCam.m_bEnterLiveView = false;
			mCurrentCam = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Ends the screen and releases the camera in the same order as onDestroy; it is also called
	 * from the Back button and from connection-failure states.
	 */
	private void quit() {
		log("quit()");
		if (m_viewLive != null) {
			m_viewLive.deattachCamera();
		}
		if (mCurrentCam == null) {
			finish();
		} else {
			log("IPCamControlActivity::quit() going...");
			mCurrentCam.unregRecvIOCtrlListener(this);
	        mCurrentCam.unregAVListener(this);
	        mCurrentCam.stopAV();
	        mCurrentCam.audioStop();
	        mCurrentCam.m_bEnterLiveView = false;
			mCurrentCam = null;
			finish();
		}
	}
    
    /**
     * Both orientation branches are empty, so the layout built once by initView is kept as is.
     */
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		log("onConfigurationChanged");
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// land do nothing is ok
			
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			
		}
	}
    
    /**
     * Returns true only when a running process whose name equals this package name has
     * IMPORTANCE_FOREGROUND; a null process list counts as background.
     */
    @Override
    public boolean isAppOnForeground() {	    
    	// Returns a list of application processes that are running on the device
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE); 	        
        String packageName = getApplicationContext().getPackageName();	        
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();	        
        if (appProcesses == null)
            return false;	        
        for (RunningAppProcessInfo appProcess : appProcesses) 
        {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName) && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) 
            {	                
                return true;	            
            }	        
        }	        
        return false;	    
    }
    
    /**
     * Builds the whole layout in code: the video view takes half the screen, the sensor list fills
     * the rest above the Back button, and an orientation that is neither landscape nor portrait
     * gets only the Back button.
     */
    private void initView() {
    	getScreenSize();
		RelativeLayout mRoot  = new RelativeLayout(this);
		mRoot.setBackgroundColor(0xFFFFFFF0);

		// Back button
		mBtnExit = new Button(this);
		mBtnExit.setId(EXIT_BUTTON_ID);
		mBtnExit.setText("Back");
		mBtnExit.setTextSize(20);
		mBtnExit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				quit();
			}
		});
		LayoutParams mBtnExitlp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		// -1 is RelativeLayout.TRUE, the value addRule expects for rules that take no anchor.
		mBtnExitlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		mRoot.addView(mBtnExit, mBtnExitlp);
		
		m_viewLive = new TouchedView(this, null);
        m_viewLive.setId(MONITOR_VIEW_ID);
		mFL = new FrameLayout(this);
		mFL.setId(LISTVIEW_FRAMELAYOUT_ID);
		mListView = new ListView(this);
		mListView.setId(LISTVIEW_ID);
		if (getResources().getConfiguration().orientation ==Configuration.ORIENTATION_LANDSCAPE ) {
			log("landscate");
			float w = mScreenWidth / 2;
			// The float cast keeps the 480/640 ratio from truncating to 0; on a 1280-pixel-wide
			// landscape screen w = 640 and the height becomes 0.75 * 640 = 480.
			mAVFrameHeight = (int) ((float) mAVFrameHeight / mAVFrameWidth * w);
			// The width is overwritten only after the height has been computed from the old width.
			mAVFrameWidth = (int) w;
			log("landscate. mAVFrameWidth= " + mAVFrameWidth + ", mAVFrameHeight = " + mAVFrameHeight);
			LayoutParams mMonitorViewlp = new LayoutParams(mAVFrameWidth,mAVFrameHeight);
			mMonitorViewlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
			mMonitorViewlp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
            mRoot.addView(m_viewLive, mMonitorViewlp);
            addRecordingIcon(mRoot);
			LayoutParams mFLlp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			mFLlp.addRule(RelativeLayout.ABOVE, EXIT_BUTTON_ID);
			// In landscape the list sits to the right of the video.
			mFLlp.addRule(RelativeLayout.RIGHT_OF, MONITOR_VIEW_ID);
			FrameLayout.LayoutParams mListViewlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
			mFL.addView(mListView, mListViewlp);
			mRoot.addView(mFL, mFLlp);
		} else if (getResources().getConfiguration().orientation ==Configuration.ORIENTATION_PORTRAIT ) {
			log("port");
			float h = mScreenHeight/2;
			// Portrait scales the other way: on a 1920-pixel-tall screen h = 960 and the width
			// becomes 640/480 * 960 = 1280.
			mAVFrameWidth = (int) ((float) mAVFrameWidth / mAVFrameHeight * h);
			mAVFrameHeight = (int) h;
			LayoutParams mMonitorViewlp = new LayoutParams(mAVFrameWidth,mAVFrameHeight);
			mMonitorViewlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
			mMonitorViewlp.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
            mRoot.addView(m_viewLive, mMonitorViewlp);
            addRecordingIcon(mRoot);
			LayoutParams mFLlp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			mFLlp.addRule(RelativeLayout.ABOVE, EXIT_BUTTON_ID);
			// In portrait the list sits below the video.
			mFLlp.addRule(RelativeLayout.BELOW, MONITOR_VIEW_ID);
			FrameLayout.LayoutParams mListViewlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
			mFL.addView(mListView, mListViewlp);
			mRoot.addView(mFL, mFLlp);
		} 
		mMyAdapter = new MyAdapter(this);
		mListView.setAdapter(mMyAdapter);
		setContentView(mRoot);
    }
    
    /**
     * Adds an 80x80 pixel recording marker at the parent's top-left corner, hidden until
     * handleCamAVInfo2InCamView receives a recording status of 1.
     */
    private void addRecordingIcon(RelativeLayout mRoot) {
        mRecordIcon = new ImageView(this);
        mRecordIcon.setVisibility(View.INVISIBLE);
        mRecordIcon.setClickable(false);
        mRecordIcon.setImageResource(R.drawable.remote_recording);
        mRecordIcon.setId(EXIT_RECORDING_ID);
        LayoutParams mRecordLp = new LayoutParams(80, 80);
        mRecordLp.addRule(RelativeLayout.ALIGN_PARENT_TOP,-1);
        mRecordLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,-1);
        mRoot.addView(mRecordIcon, mRecordLp);
    }
    
    /**
     * DisplayMetrics reports pixels for the current orientation, so the width and height swap on
     * rotation.
     */
    private void getScreenSize() {
    	DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        mScreenWidth = displayMetrics.widthPixels;
        mScreenHeight = displayMetrics.heightPixels;
    }
    
    /**
     * Rebuilds mRecvItemList in place, keeping the list object the adapter reads. It finds the
     * parent of the first item whose did equals the camera's dev_id1, then collects every item
     * with that parent and a doorbell, slot or siren model. If no item matches the camera, parent
     * stays null and the list stays empty.
     */
    private void buildReceiverItems() {
    	log("buildReceiverItems");
    	String parent = null;
    	if (mRecvItemList == null) {
    		mRecvItemList = new ArrayList<ItemModel>();
    	} else {
    		mRecvItemList.clear();
    	}
    	// The sensor controls beside the camera are listed only when the starter asks for them.
    	if (!getIntent().getBooleanExtra("show_sensor_conrol", false)) {
    		return;
    	}
    	ArrayList <ItemModel> list = WHS.mItemsList;
    	int size = list.size();
    	int i;
    	// get parent
    	for (i = 0; i < size; i++) {
    		ItemModel model = list.get(i);
    		if (model.did != null && model.did.equals(mCurrentCam.dev_id1)) {
    			parent = model.parent;
    			break;
    		}
    	}
    	for (i = 0; i < size; i++) {
    		ItemModel model = list.get(i);
    		log("model.fullmodelno = " + model.fullmodelno);
    		if (parent != null && parent.equals(model.parent)) {
    		    if (SENSOR_MODEL_DOORBELL.equals(model.fullmodelno) ||
	    				SENSOR_MODEL_SLOT.equals(model.fullmodelno) ||
	    				SENSOR_MODEL_SIREN.equals(model.fullmodelno)) {
                    mRecvItemList.add(model);
                    log("add one!!!!");
	    		}
    		}
    	}
    }

    /**
     * Binds one row per entry of mRecvItemList, using the list position as the item id.
     */
    class MyAdapter extends BaseAdapter {
    	LayoutInflater inflater;
    	
    	public MyAdapter(Context ctx) {
    		this.inflater = LayoutInflater.from(ctx);
    	}

		@Override
		public int getCount() {
			return mRecvItemList.size();
		}

		@Override
		public Object getItem(int position) {
			return mRecvItemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled through the ViewHolder tag, and the click listeners are set again
			// on every bind so a recycled row acts on its new position.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.recv_item_control_item, null);
				holder = new ViewHolder();
				holder.item_icon = (ImageView) convertView.findViewById(R.id.recv_item_icon);
				holder.item_name = (TextView)convertView.findViewById(R.id.recv_item_name);
				holder.item_ctrl1 = (Button)convertView.findViewById(R.id.recv_item_control1);
				holder.item_ctrl2 = (Button)convertView.findViewById(R.id.recv_item_control2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ItemModel model = mRecvItemList.get(position);
			holder.item_icon.setImageResource(getIconResId(model.fullmodelno));
			holder.item_name.setText(mRecvItemList.get(position).name);
			// The first button sends the on command to the row's sensor and the second sends off.
			holder.item_ctrl1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (SENSOR_MODEL_DOORBELL.equals(model.fullmodelno)) {
						cmdDoorbell(position, true);
					} else if (SENSOR_MODEL_SLOT.equals(model.fullmodelno)) {
						cmdSlot(position, true);
					} else if (SENSOR_MODEL_SIREN.equals(model.fullmodelno)) {
						cmdSiren(position, true);
					} else if (SENSOR_MODEL_DIMMER.equals(model.fullmodelno)) {
					}
				}
			});
			holder.item_ctrl2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (SENSOR_MODEL_DOORBELL.equals(model.fullmodelno)) {
						cmdDoorbell(position, false);
					} else if (SENSOR_MODEL_SLOT.equals(model.fullmodelno)) {
						cmdSlot(position, false);
					} else if (SENSOR_MODEL_SIREN.equals(model.fullmodelno)) {
						cmdSiren(position, false);
					} else if (SENSOR_MODEL_DIMMER.equals(model.fullmodelno)) {
					}
				}
			});
    		
    		return convertView;
		}
    	
    }
    
    
    static class ViewHolder {
    	ImageView item_icon;
    	TextView item_name;
    	Button item_ctrl1;
    	Button item_ctrl2;
        int pos;
    }
    
    /**
     * Swaps the overlay inside mFL for the control panel of row pos. An out-of-range pos, or a
     * model with no panel, only removes the current overlay. The panel is centered over the list
     * at full width.
     */
    private void showControl(int pos) {
    	ItemModel model = null;
    	if (pos < mRecvItemList.size()) {
    		model = mRecvItemList.get(pos);
    	}
    	if (mControlView != null) {
    		mFL.removeView(mControlView);
    	}
    	if (model != null) {
    		log(model.toString());
    		if (SENSOR_MODEL_DOORBELL.equals(model.fullmodelno)) {
        		mControlView = getDoorbellControlView(pos);
        	} else if (SENSOR_MODEL_SLOT.equals(model.fullmodelno)) {
        		mControlView = getSlotControlView(pos);
        	} else if (SENSOR_MODEL_SIREN.equals(model.fullmodelno)) {
        		mControlView = getSirenControlView(pos);
        	} else if (SENSOR_MODEL_DIMMER.equals(model.fullmodelno)) {
        		mControlView = getDimmerControlView(pos);
        	}
    		if (mControlView != null) {
    			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
    			lp.gravity = Gravity.CENTER;
    			mControlView.setLayoutParams(lp);
    			mFL.addView(mControlView);
    		}
    	}
    }
    
    /**
     * Builds a doorbell panel whose on and off buttons send commands for pos; its exit button
     * removes mControlView, the overlay showControl last added.
     */
    private View getDoorbellControlView(final int pos) {
    	View v = getLayoutInflater().inflate(R.layout.control_doorbell_layout, null);
    	Button on = (Button) v.findViewById(R.id.on);
    	Button off = (Button) v.findViewById(R.id.off);
    	Button exit = (Button) v.findViewById(R.id.exit);
    	on.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				log("pos = " + pos + ", On Button clicked!");
				cmdDoorbell(pos, true);
			}
		});
    	off.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				log("pos = " + pos + ", Off Button clicked!");
				cmdDoorbell(pos, false);
			}
		});
    	exit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				log("pos = " + pos + ", Exit Button clicked!");
				mFL.removeView(mControlView);
			}
		});
    	return v;
    }
    
    /**
     * Same panel shape as the doorbell, sending siren commands.
     */
    private View getSirenControlView(final int pos) {
    	View v = getLayoutInflater().inflate(R.layout.control_siren_layout, null);
    	Button on = (Button) v.findViewById(R.id.on);
    	Button off = (Button) v.findViewById(R.id.off);
    	Button exit = (Button) v.findViewById(R.id.exit);
    	on.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				log("pos = " + pos + ", On Button clicked!");
				cmdSiren(pos, true);
			}
		});
    	off.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				log("pos = " + pos + ", Off Button clicked!");
				cmdSiren(pos, false);
			}
		});
    	exit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				log("pos = " + pos + ", Exit Button clicked!");
				mFL.removeView(mControlView);
			}
		});
    	return v;
    }
    
    /**
     * Open maps to the On value and close to Off in buildSlotCmd.
     */
    private View getSlotControlView(final int pos) {
    	View v = getLayoutInflater().inflate(R.layout.control_slot_layout, null);
    	Button open = (Button) v.findViewById(R.id.open);
    	Button close = (Button) v.findViewById(R.id.close);
    	Button exit = (Button) v.findViewById(R.id.exit);
    	open.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				log("pos = " + pos + ", open Button clicked!");
				cmdSlot(pos, true);
			}
		});
    	close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				log("pos = " + pos + ", Close Button clicked!");
				cmdSlot(pos, false);
			}
		});
    	exit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				log("pos = " + pos + ", Exit Button clicked!");
				mFL.removeView(mControlView);
			}
		});
    	return v;
    }
    
    /**
     * The dimmer command and the percent label are updated only when the touch is released, so
     * dragging sends one command, not one per step.
     */
    private View getDimmerControlView(final int pos) {
    	View v = getLayoutInflater().inflate(R.layout.control_dimmer_layout, null);
    	Button exit = (Button) v.findViewById(R.id.exit);
    	final TextView tv = (TextView) v.findViewById(R.id.seekbar_progress);
    	SeekBar seekBar = (SeekBar) v.findViewById(R.id.seekbar);
    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				tv.setText(new StringBuilder().append(seekBar.getProgress()).append("%").toString());
				cmdDimmerDevice(pos, seekBar.getProgress());
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
			}
		});
    	exit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				log("pos = " + pos + ", Exit Button clicked!");
				mFL.removeView(mControlView);
			}
		});
    	return v;
    }
    
    /**
     * Returns -1 for any model other than doorbell, slot or siren.
     */
    private int getIconResId(String fullmodelno) {
    	int resId = -1;
		if (SENSOR_MODEL_DOORBELL.equals(fullmodelno)) {
			resId = R.drawable.doorbell;
		} else if (SENSOR_MODEL_SLOT.equals(fullmodelno)) {
			resId = R.drawable.slot;
		} else if (SENSOR_MODEL_SIREN.equals(fullmodelno)) {
			resId = R.drawable.siren;
		}
		return resId;
	}
    
    /**
     * Expects the clicked view's tag to be an Integer list position, which it passes to
     * showControl.
     */
    class ControlBtnListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			int pos = (Integer) v.getTag();	
	    	Log.e("IPCam","pos = " + pos);
			showControl(pos);
		}
    	
    }
    
    /**
     * Consumes the hardware back key, so the screen closes only through the Back button or a
     * connection-failure state, both of which go through quit().
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		return true;
    	} else {
    		return super.onKeyDown(keyCode, event);
    	}
	}
    
    /**
     * With timestamp 1000, id 5, bind b and busname n, the On case gives
     * {"callid":"1000","method":"controlItem","param":{"id":"5","action":"OnOff","value":"On","bind":"b","busname":"n"},"option":{}}.
     */
    private String buidDoorBellCmd(ItemModel model, boolean on) {
		// on
		String timestamp = String.valueOf(System.currentTimeMillis());
		String cmd;
		if (on) {
			cmd = String.format(DOORBELL_CMD,timestamp,model.id,"On",model.bind,model.busname);
		} else { // off
			cmd = String.format(DOORBELL_CMD,timestamp,model.id,"Off",model.bind,model.busname);
		}
		return cmd;
	}
    
    /**
     * Sends nothing itself: it posts the JSON string to WHS's handler as
     * MSG_NATIVE_SEND_P2P_COMMAND, and pos must be a valid index into mRecvItemList.
     */
    private void cmdDoorbell(int pos, boolean on) {
    	log("cmdDoorbellOn(). pos = " + pos + ", on = " + on);
		Handler h = WHS.getHandler();
		Message msg = h.obtainMessage();
		msg.what = WHS.MSG_NATIVE_SEND_P2P_COMMAND;
		msg.obj = buidDoorBellCmd(mRecvItemList.get(pos), on);
		msg.sendToTarget();
	}
    
    private String buidSirenCmd(ItemModel model, boolean on) {
		// on
		String timestamp = String.valueOf(System.currentTimeMillis());
		String cmd;
		if (on) {
			cmd = String.format(SIREN_CMD,timestamp,model.id,"On",model.bind,model.busname);
		} else { // off
			cmd = String.format(SIREN_CMD,timestamp,model.id,"Off",model.bind,model.busname);
		}
		return cmd;
	}
    
    /**
     * Same posting path as cmdDoorbell, using the siren template.
     */
    private void cmdSiren(int pos, boolean on) {
    	log("cmdSiren(). pos = " + pos + ", on = " + on);
		Handler h = WHS.getHandler();
		Message msg = h.obtainMessage();
		msg.what = WHS.MSG_NATIVE_SEND_P2P_COMMAND;
		msg.obj = buidSirenCmd(mRecvItemList.get(pos), on);
		msg.sendToTarget();
	}
    
    private String buildSlotCmd(ItemModel model, boolean on) {
		// open
		String timestamp = String.valueOf(System.currentTimeMillis());
		String cmd;
		if (on) {
			cmd = String.format(SLOT_CMD,timestamp,model.id,"On",model.bind,model.busname);
		} else { // close
			cmd = String.format(SLOT_CMD,timestamp,model.id,"Off",model.bind,model.busname);
		}
		return cmd;
	}
    
    /**
     * Same posting path, using the slot template.
     */
    private void cmdSlot(int pos, boolean on) {
    	log("cmdSlotOpen(). pos = " + pos + ", open = " + on);
    	Handler h = WHS.getHandler();
		Message msg = h.obtainMessage();
		msg.what = WHS.MSG_NATIVE_SEND_P2P_COMMAND;
		msg.obj = buildSlotCmd(mRecvItemList.get(pos), on);
		msg.sendToTarget();
	}
    
    /**
     * The progress is sent as a decimal string under the Percent action, so 40 becomes
     * "value":"40".
     */
    private String buildDimmerCmd(ItemModel model, int progress) {
		String timestamp = String.valueOf(System.currentTimeMillis());
		String cmd =  String.format(DIMMER_CMD,timestamp,model.id,progress+"",model.bind,model.busname);
		return cmd;
	}
	
	/**
	 * Posts the dimmer command through the same WHS handler path as the on/off commands.
	 */
	private void cmdDimmerDevice(int pos, int progress) {
		log("cmdDimmerDevice(). pos = " + pos + ", progress = " + progress);
		Handler h = WHS.getHandler();
		Message msg = h.obtainMessage();
		msg.what = WHS.MSG_NATIVE_SEND_P2P_COMMAND;
		msg.obj = buildDimmerCmd(mRecvItemList.get(pos), progress);
		msg.sendToTarget();
	}
    
    /**
     * A Handler built with no arguments binds to the looper of the creating thread; onCreate runs
     * on the main thread, so these handlers may touch views.
     */
    private void initCamViewHandler() {
    	mCamViewHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MONITOR_P2P_CAMERA_STATE_CHAGNE:
					handleCamStateChangeInCamView(msg);
					break;
				case MONITOR_P2P_CAMERA_AVINFO_DATA:
					handleCamAVInfoInCamView(msg);
					break;
				case MONITOR_P2P_CAMERA_AVINFO2_DATA:
					handleCamAVInfo2InCamView(msg);
					break;
				case MONITOR_P2P_CAMERA_IOCTRL_DATA:
					handleCamIOCtrlDataInCamView(msg);
					break;
				case MONITOR_P2P_CAMERA_NEW_SECURITY_CODE:
					handleCamNewSecurityCode(msg);
					break;
				default:
					break;
				}
			}
    	};
    }
    
    /**
     * The five listed connection codes show the state text and close the screen; every other code
     * is ignored.
     */
    private void handleCamStateChangeInCamView(Message msg) {
    	String state = (String) msg.obj;
    	int codeInfo = msg.arg1;
    	int arg2 = msg.arg2;
    	
    	log("handleCamStateChangeInCamView(). state = " + state);
    	switch(codeInfo) {
		// states that end the live view
		case P2PDev.CONN_INFO_NO_NETWORK:
		case P2PDev.CONN_INFO_CONNECT_WRONG_DID:
		case P2PDev.CONN_INFO_CONNECT_WRONG_PWD:
		case P2PDev.CONN_INFO_CONNECT_FAIL:
		case P2PDev.CONN_INFO_SESSION_CLOSED:
			toast(state);
			quit();
			break;
		default:
			break;
		}
    }
    
    private void handleCamAVInfoInCamView(Message msg) {
    	log("handleCamAVInfoInCamView()");
    	
    }
    /**
     * The camera is looked up again by the did in msg.obj, and an unknown did drops the message; a
     * recording value of 1 shows the icon and any other value hides it.
     */
    private void handleCamAVInfo2InCamView(Message msg) {
    	log("handleCamAVInfo2InCamView()");
    	String did = (String) msg.obj;
		int codeInfo = msg.arg1;
		int intValue = msg.arg2;
		P2PDev cam = WHS.getP2PDevFromDid(did);
		if (cam == null) {
			log("Something wrong: can NOT find camera:" + did);
			return;
		}
		switch (codeInfo) {
	        // recording status
	        case P2PDev.STATUS_INFO_REMOTE_RECORDING:
	        	if (1 == intValue) {
	        		mRecordIcon.setVisibility(View.VISIBLE);
	        	} else {
	        		mRecordIcon.setVisibility(View.INVISIBLE);
	        	}  
        }
    }
    
    private void handleCamIOCtrlDataInCamView(Message msg) {
    	log("handleCamIOCtrlDataInCamView()");
    	int codeInfo = msg.arg1;
    	log("codeInfo = " + codeInfo);
    }
    private void handleCamNewSecurityCode(Message msg) {
    	log("handleCamNewSecurityCode()");
    }
    
    // AV info listener
    @Override
    public void updateVFrame(Bitmap bmpdata, Object dev) {
    }

	/**
	 * getP2PDevStateStr turns the code into text, and a null result means nothing is posted;
	 * posting moves the handling onto the handler's thread.
	 */
	@Override
	public void updateAVInfo(int codeInfo, Object dev, int errCode, int intValue) {
		log("CameraView - updateAVInfo(). codeInfo = " + codeInfo + ", errCode = " + errCode);
		P2PDev cam = (P2PDev) dev;
		String state = cam.getP2PDevStateStr(codeInfo, errCode);
        if (null != state) { 
        	Message msg = mCamViewHandler.obtainMessage();
        	msg.what = MONITOR_P2P_CAMERA_STATE_CHAGNE;
        	msg.obj = state;
        	msg.arg1 = codeInfo;
        	msg.arg2 = errCode;
        	msg.sendToTarget();
        }
	}

	/**
	 * Only the remote-recording status is forwarded, carrying dev_id1 as obj and intValue as arg2;
	 * errCode is not passed on.
	 */
	@Override
	public void updateAVInfo2(int codeInfo, Object dev, int errCode, int intValue) {
		log("CameraView - updateAVInfo2(). codeInfo = " + codeInfo + ", errCode = " + errCode);
		switch (codeInfo) {
		// recording status
		case P2PDev.STATUS_INFO_REMOTE_RECORDING:
			P2PDev cam = (P2PDev) dev;
			Message msg = mCamViewHandler.obtainMessage();
			msg.what = MONITOR_P2P_CAMERA_AVINFO2_DATA;
			msg.obj = cam.dev_id1;
			msg.arg1 = codeInfo;
			msg.arg2 = intValue;
            msg.sendToTarget();
			break;
		}
	}

	/**
	 * The payload goes in a Bundle under "data" only when it is non-null; the receiving handler
	 * currently just logs codeInfo.
	 */
	@Override
	public void onRecvIOCtrlData(int codeInfo, Object dev, byte[] data) {
		log("CameraView - onRecvIOCtrlData(). codeInfo = " + codeInfo);
		Message msg = mCamViewHandler.obtainMessage();
    	msg.what = MONITOR_P2P_CAMERA_IOCTRL_DATA;
    	msg.arg1 = codeInfo;
    	msg.obj = dev;
    	if (data != null) {
    		Bundle bundle = new Bundle();
            bundle.putByteArray("data", data); 
            msg.setData(bundle);
    	}
        msg.sendToTarget();
	}
	
	private void toast(String msg) {
		Toast.makeText(this, msg,Toast.LENGTH_SHORT).show();
	}
    
	/**
	 * Writes at info level under TAG.
	 */
	protected void log(String text) {
		Log.i(TAG, text);
	}
}
