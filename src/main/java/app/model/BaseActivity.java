/*
 * Base screen class that builds a shared header bar, an optional slide-in side menu, header icon
 * and text buttons, a bottom bar and a progress indicator inside the contentFrame view, and
 * handles login gating, locale, status bar colour, orientation, screenshot detection, thumbnail
 * refresh broadcasts, brightness, delayed sync and a retry flow. Flag fields such as requireLogin,
 * darkTheme, statusBarTinted and landscapeLocked are read in onCreate, so they must hold their
 * final values before it runs. setHeader must be called once the layout with contentFrame is in
 * place, because the title, icon, badge and side menu helpers look up the views it inflates. The
 * handler field is shared by delayed reloads, delayed status bar tinting, delayed sync starts and
 * the Messenger that SyncService gets.
 */
package app.model;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.leaf.app.WelcomeActivity;
import com.leaf.app.service.SyncService;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.AppColors;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.ResourceIdHolder;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import app.home.MainApplication;
import app.lib.screenshot.ScreenshotDetector;
import app.net.AppSettings;
import app.net.ContactDialogs;
import app.net.DrawerPanel;
import app.net.SideMenu;
import app.net.SyncApi;
import app.receiver.PanicRingService;
import app.util.AppUtils;
import app.util.UiHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Abstract screen base that subclasses extend, supplying reloadData and tuning the public flag
 * fields before onCreate reads them.
 */
@SuppressWarnings("deprecation")
public abstract class BaseActivity extends com.leaf.common.view.BaseActivity {
	/**
	 * Set to this in onCreate unless a subclass assigned it first; listeners, helpers and
	 * ErrorRetryTask use it as the context.
	 */
	public BaseActivity activity;
	/**
	 * Read by setHeader and updateSideMenuLayout; setSideMenuEnabledFull can override the value a
	 * caller asks for.
	 */
	public boolean sideMenuEnabled = false; 
	public DrawerPanel menuHelper; 
	public DrawerPanel pageHelper; 
	public SideMenu sideMenuHelper;
	/**
	 * Only used by setHeader when the side menu is disabled, to show a back button that calls
	 * onBackPressed.
	 */
	public boolean showBackButton = false; 
	public boolean showMenuIcon = false; 
	/**
	 * When true, onCreate uses AppSettings.initVariablesForced instead of initVariables.
	 */
	public boolean darkTheme = false; 
	/**
	 * When true, onCreate does not force portrait on small screens.
	 */
	public boolean landscapeLocked = false;
	/**
	 * When true, setHeader hides the header bar and does not push the other content views down.
	 */
	public boolean hideTopBar = false; 
	/**
	 * Non-null only between startScreenshotDetection and stopScreenshotDetection, which keeps at
	 * most one detector running.
	 */
	public ScreenshotDetector screenshotDetector; 
	/**
	 * Controls registration with MainApplication, the not-logged-in finish in onCreate and
	 * onResume, and removal in onDestroy.
	 */
	public boolean requireLogin = true; 
	public boolean statusBarTinted = true; 
	/**
	 * Milliseconds to wait before applying the status bar colour in onCreate; 0 applies it at
	 * once.
	 */
	public int statusBarDelay = 0; 
	/**
	 * -1 means no brightness has been captured yet; applyScreenBrightness fills it and
	 * restoreScreenBrightness writes it back.
	 */
	public float screenBrightness = -1f;

	/**
	 * Called on the main looper by scheduleReload and scheduleReloadAfter.
	 */
	public abstract void reloadData();
	 
	public void scheduleReload() { scheduleReloadAfter(60); }
	/**
	 * Despite the name, the delay is passed to Handler.postDelayed as milliseconds, so
	 * scheduleReload waits 60 ms.
	 */
	public void scheduleReloadAfter(int delayMillis) {
		handler.postDelayed(new Runnable() { @Override public void run() { reloadData(); } }, delayMillis);
	}

	/**
	 * Clears the force-not-fullscreen flag before setting FLAG_FULLSCREEN so the two flags never
	 * coexist; disableFullScreen does the reverse.
	 */
	public void enableFullScreen() { getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); }
	public void disableFullScreen() { getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); }

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		// Runs before super.onCreate so the resource configuration already carries the app locale
		// when the superclass sets up.
		applyLocale();
		super.onCreate(savedInstanceState); 
		if (getSupportActionBar()!=null) getSupportActionBar().hide(); 
		// A recreated activity starts counting resumes again from 0, which affects the
		// resumeCount>1 block in onResume.
		if (savedInstanceState!=null) resumeCount=0;
		if (activity==null) activity = this;

		AppUtils.setupActivity(activity, false);
		// The handler is bound to the main looper, so every runnable posted through it touches
		// views on the UI thread.
		if (handler==null) handler = new Handler(Looper.getMainLooper());

		if (darkTheme) AppSettings.initVariablesForced(this, true); 
		else AppSettings.initVariables(this); 
		// The colour depends on the login state read right after AppSettings is initialised on the
		// previous line.
		if (statusBarTinted) this.setStatusBarColor(getResources().getColor(AppSettings.isLoggedIn() ? AppColors.statusBarLoggedIn : AppColors.statusBarDefault), statusBarDelay); 
		if (this.requireLogin) {
			// Registered with MainApplication so onDestroy can remove it again under the same
			// requireLogin and non-SDK condition.
			if (!LeafAppSDKManager.getIsSdkMode()) ((MainApplication) getApplicationContext()).pushActivity(this);
			// WelcomeActivity is exempt so the not-logged-in check does not close the screen used
			// to log in.
			if (!AppSettings.isLoggedIn() && !LeafAppSDKManager.getIsSdkMode() && !(this instanceof WelcomeActivity)) {
				AppUtils.showToastFromResource(activity, StringRes.notLoggedIn); 
				this.finish(); 
			}
		} 
		// allowsOrientationChange always returns false, so on non-large screens only
		// landscapeLocked prevents the portrait lock.
		if (!UiHelper.isLargeScreen(this)) { if (!landscapeLocked && !allowsOrientationChange()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }
	}

    /**
     * Unregisters what onCreate and onResume set up: the MainApplication entry, the screenshot
     * detector and the thumbnail receiver, then strips drawables from the content tree.
     */
    @Override public void onDestroy() { 
		if (this.requireLogin && !LeafAppSDKManager.getIsSdkMode()) ((MainApplication) getApplicationContext()).removeActivity(this); 
		super.onDestroy();
		this.stopScreenshotDetection();
		// The receiver is registered in onResume but released only here; nulling it lets
		// registerThumbReceiver register afresh.
		if (thumbReceiver!=null) { this.unregisterReceiver(thumbReceiver); thumbReceiver = null; }
		sideMenuHelper = null;
		menuHelper = null; 
		// Releases drawable callbacks and removes child views recursively so the view tree does
		// not keep the destroyed activity alive.
		if (findViewById(ViewIds.contentFrame)!=null) __unbindDrawables(findViewById(ViewIds.contentFrame));
    }

    /**
     * Returns the text of the subtitleText view, the same view setTitleText writes.
     */
    public String getTitleText() { return ((TextView) findViewById(ViewIds.subtitleText)).getText().toString(); }

	@Override
	public void onNotified(String eventType, JSONObject data) {

	} 

	@Override public void onSaveInstanceState(Bundle outState) {
		// store the resume count in the saved state
		outState.putInt(SaveKey.resumeCount.toString(), resumeCount);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Saves the side menu scroll position so onResume can restore it.
	 */
	@Override
	public void onPause() { super.onPause(); ContactDialogs.refreshPhotoViews(this); if (sideMenuHelper!=null) sideMenuHelper.saveScroll(); } 

    @Override
    public void onResume() {
        super.onResume();
        // Skipped while resumeCount is 0 or 1; otherwise photos, unread counts, the menu header
        // and scroll are refreshed and a logged-out user is sent away.
        if (resumeCount>1) {
         	ContactDialogs.refreshMyImageViews(this);
        	if (sideMenuHelper!=null) { sideMenuHelper.loadUnreadCounts(); sideMenuHelper.refreshHeader(); sideMenuHelper.restoreScroll(); }
        	if (requireLogin && !AppSettings.isLoggedIn()) finish(); 
        }
		// Any running PanicRingService is stopped when a screen comes to the foreground, with the
		// extra key set to 2.
		if (AppUtils.isServiceRunning(PanicRingService.class, this)) { 
			Intent intent = new Intent(this, PanicRingService.class);
			intent.putExtra("key", 2);
			this.stopService(intent);
		}
		// Guarded against double registration, so calling it on every resume registers only one
		// receiver per instance.
		registerThumbReceiver(); 
		if (AppSettings.nfcPatrolReportDeviceInfo.contains("gps") && AppSettings.lastLocationDate>0) {
			// With autoReportIntervalSecs 300 and the last location at time T, the timer is
			// re-created once the clock reaches T+300000 ms, or at once if no location text is
			// stored.
			if (AppSettings.lastLocationDate+(AppSettings.autoReportIntervalSecs*1000)<=System.currentTimeMillis() || AppSettings.lastLocation==null || AppSettings.lastLocation.length()==0) {
				AppUtils.logDebug("@@ app paused for long time and no location reported, setupLocationServiceTimer() now"); 
				AppUtils.setupLocationServiceTimer(this);
			}
		}
    }
    	 
	public void openSideMenu() { setDrawerOpen(true); } 
	/**
	 * openSideMenu passes true here and setSideMenuOpen passes false before sliding the side menu
	 * in.
	 */
	public void setDrawerOpen(boolean open) { DrawerPanel.hidePanels(activity, open); }

	public void setSideMenuEnabled(boolean newValue, boolean activateInLargeScreen) { setSideMenuEnabledFull(newValue, activateInLargeScreen, true); }
	/**
	 * Later rules override earlier ones: a large screen forces the menu on when
	 * activateInLargeScreen is set, and a sideMenuSetting string of "0" then forces it off
	 * regardless.
	 */
	public void setSideMenuEnabledFull(boolean newValue, boolean activateInLargeScreen, boolean newExitToWelcome) {
		this.sideMenuEnabled = newValue; 
		if (activateInLargeScreen) if (UiHelper.isLargeScreen(activity)) sideMenuEnabled = true;
		if (getString(StringRes.sideMenuSetting).equals("0")) sideMenuEnabled = false; 
		this.showBackButton = newExitToWelcome; 
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) { 
    	// Applied again because a configuration change can replace the locale set in onCreate.
    	applyLocale();
    	super.onConfigurationChanged(newConfig); 
    	if (sideMenuEnabled) updateSideMenuLayout(); 
    } 

    /**
     * Places the side menu for large screens: on tablets it stays docked and the content is
     * shifted right, otherwise it is parked off-screen below the header. Returns early on small
     * screens, when the menu is disabled or when the menu scroll view is absent.
     */
    public void updateSideMenuLayout() { 
    	if (!UiHelper.isLargeScreen(activity)) return; 
    	if (!sideMenuEnabled) return; 
    	View view = ((ScrollView) activity.findViewById(ViewIds.sideMenuScroll));
    	if (view==null) return; 
    	final ScrollView scrollview = ((ScrollView) activity.findViewById(ViewIds.sideMenuScroll)); 
    	LinearLayout scrollContainer = (LinearLayout) activity.findViewById(ViewIds.sideMenuOverlay);
    	RelativeLayout header = ((RelativeLayout) activity.findViewById(ViewIds.headerBar)); 
    	int scrollWidth = UiHelper.dpToPx(activity, SideMenu.getHeaderHeight(activity)); 
    	int headerheight = (int) getResources().getDimension(ResourceIdHolder.resourceId); 
    	ViewGroup content = (ViewGroup) activity.findViewById(ViewIds.contentFrame); 
    	// The docked state is marked with the "alwaysshown" tag, which makes the swipe listener
    	// and setSideMenuOpen ignore open and close requests.
    	if (UiHelper.isTablet(activity)) {
    		// always shown
			scrollview.setTag("alwaysshown"); 
			RelativeLayout.LayoutParams scrollparams = (RelativeLayout.LayoutParams) scrollview.getLayoutParams(); 
			scrollparams.leftMargin = 0; 
			scrollparams.topMargin = 0; 
			((RelativeLayout.LayoutParams) header.getLayoutParams()).leftMargin = scrollWidth; 
			activity.findViewById(ViewIds.menuIcon).setVisibility(View.GONE); 
			scrollContainer.setVisibility(View.GONE);
			// Every content child is moved right by the menu width except the side menu container
			// and the view tagged "insertbeforeme", so nothing sits under the docked menu.
			for (int t=0; t<content.getChildCount(); t++) {
				View thisview = content.getChildAt(t); 
				if (thisview.getId()==ViewIds.sideMenuContainer) continue; 
				if (thisview.getTag()!=null && thisview.getTag().toString().equals("insertbeforeme")) continue; 
				((FrameLayout.LayoutParams) thisview.getLayoutParams()).leftMargin = scrollWidth; 
			}
    	}
    	else {
			// Clearing the tag reenables swiping; a negative left margin equal to the width hides
			// the menu just left of the screen.
			scrollview.setTag(null); 
			((RelativeLayout.LayoutParams) scrollview.getLayoutParams()).leftMargin = -scrollWidth; 
			((RelativeLayout.LayoutParams) scrollview.getLayoutParams()).topMargin = headerheight; 
			((RelativeLayout.LayoutParams) header.getLayoutParams()).leftMargin = 0; 
			activity.findViewById(ViewIds.menuIcon).setVisibility(View.VISIBLE); 
			scrollContainer.setVisibility(View.GONE);
			for (int t=0; t<content.getChildCount(); t++) {
				View thisview = content.getChildAt(t); 
				if (thisview.getId()==ViewIds.sideMenuContainer) continue; 
				if (thisview.getTag()!=null && thisview.getTag().toString().equals("insertbeforeme")) continue; 
				((FrameLayout.LayoutParams) thisview.getLayoutParams()).leftMargin = 0; 
			}
    	}
	}
    
    public void setTitleResource(int id) { setTitleAndSubtitleResource(id, -1);  }

	public void showTitle(String text) { setTitleWithSubtitleRes(text, -1); }
	public void setTitleWithSubtitleRes(String text, int subtitleId) {
		setHeader(text, subtitleId==-1?null:getString(subtitleId));
	}

	public void setTitleResWithSubtitle(int resId, String subtitle) {
		setHeader(getString(resId), subtitle);
	}

	/**
	 * Inflates the header layout into contentFrame, pushes the existing views down by the header
	 * height, inserts the header and wires either the side menu or the plain menu icon and back
	 * button before setting the texts. It adds a new header on each call.
	 */
	public void setHeader(String title, String subtitle) { 
		ViewGroup viewgroup = (FrameLayout) findViewById(ViewIds.contentFrame); 
		LayoutInflater inflater = LayoutInflater.from(getBaseContext()); 
		View header = inflater.inflate(ViewResIds.headerLayout, viewgroup, false); 
		// Standard header height in pixels, used both for the header bar height and as the top
		// margin added to the other views.
		float standardHeaderHeight = this.getResources().getDimension(ResourceIdHolder.resourceId); 
		if (!hideTopBar) {
			header.findViewById(ViewIds.headerBar).getLayoutParams().height = (int) standardHeaderHeight; 
			// adjust top margins for other existing views 
			for (int t=0; t<viewgroup.getChildCount(); t++) {
				View thisview = viewgroup.getChildAt(t); 
				// Views tagged with "insertbeforeme" or "nomargintop" keep their top margin; all
				// others move down by the header height.
				if (thisview.getTag()!=null && (thisview.getTag().toString().contains("insertbeforeme") || thisview.getTag().toString().contains("nomargintop"))) continue; 
				((FrameLayout.LayoutParams) thisview.getLayoutParams()).topMargin += (int) standardHeaderHeight; 
			}
		}
		else header.findViewById(ViewIds.headerBar).setVisibility(View.GONE);
		
		// add to top of layout (if no custom insert position is defined) 
		int insertposition = -1; 
		// The header goes right before the first child tagged exactly "insertbeforeme"; with no
		// such child it is appended at the end.
		for (int t=0; t<viewgroup.getChildCount(); t++) {
			Object tag = viewgroup.getChildAt(t).getTag(); 
			if (tag!=null && tag.toString().equals("insertbeforeme")) { insertposition = t; break; }
		}
		if (insertposition!=-1) viewgroup.addView(header, insertposition); 
		else viewgroup.addView(header);

		// The SideMenu helper is created here on first use and is needed later by setSideMenuOpen,
		// which calls rebuildIfChanged and refreshHeader on it.
		if (sideMenuEnabled) {
			if (sideMenuHelper==null) sideMenuHelper = new SideMenu(this); 
			final ImageView imageview = (ImageView) viewgroup.findViewById(ViewIds.menuIcon); 
			UiHelper.setImageViewTint(imageview, getResources().getColor(AppColors.headerTint)); 
			imageview.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The menu icon toggles based on whether the dimming overlay is currently
					// shown.
					if (findViewById(ViewIds.sideMenuOverlay).getVisibility()==View.GONE) setSideMenuOpen(true, true); 
					else setSideMenuOpen(false, true); 
				} 
			});
			// initial set hidden under screen 
			final ScrollView scrollview = ((ScrollView) findViewById(ViewIds.sideMenuScroll)); 
			final ViewGroup scrollContainer = (ViewGroup) findViewById(ViewIds.sideMenuOverlay); 
			final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollview.getLayoutParams(); 
			// The menu width is SideMenu.getHeaderHeight converted from dp to pixels, and the same
			// width is used to park the menu off-screen.
			final int scrollWidth = UiHelper.dpToPx(activity, SideMenu.getHeaderHeight(activity)); 
			params.width = scrollWidth; 
			params.leftMargin = -scrollWidth; 
			if (UiHelper.isLargeScreen(this)) {
				findViewById(ViewIds.sideMenuHeader).getLayoutParams().height = UiHelper.dpToPx(activity, 230);
				findViewById(ViewIds.sideMenuHeaderImage).getLayoutParams().height = UiHelper.dpToPx(activity, 230); 
			}
			viewgroup.findViewById(ViewIds.sideMenuSwipeArea).setOnTouchListener(new View.OnTouchListener() {
				@Override public boolean onTouch(View view, MotionEvent motionEvent) {
					// While the menu is docked, touches on the swipe area are consumed and do
					// nothing.
					if (scrollview.getTag()!=null && scrollview.getTag().toString().equals("alwaysshown")) return true; 
					if (motionEvent.getAction()==MotionEvent.ACTION_MOVE) { // finger moving 
						// The menu follows the finger: with a 300 px menu and the finger at x=120,
						// the left margin becomes -300+120 = -180; beyond 300 the menu stays fully
						// open.
						int newposition = (int) Math.min(motionEvent.getX(), scrollWidth); 
						params.leftMargin = -scrollWidth + newposition; 
						scrollview.setLayoutParams(params); 
						if (newposition>10) scrollContainer.setVisibility(View.VISIBLE); 
						else scrollContainer.setVisibility(View.GONE);
					} 
					else if (motionEvent.getAction()==MotionEvent.ACTION_UP) { // finger lifted 
						// On release the menu snaps shut when the finger is left of a third of the
						// width, for example below 100 px of a 300 px menu, and opens fully
						// otherwise.
						if (motionEvent.getX()<(scrollWidth / 3)) setSideMenuOpen(false, true); 
						else setSideMenuOpen(true, true); 
					}
					// Returning false leaves the events for any other handler on the swipe area.
					return false; 
				}
			}); 

			if (sideMenuHelper==null && UiHelper.isLargeScreen(activity)) sideMenuHelper = new SideMenu(this); 
			
			updateSideMenuLayout(); 
		}
		else { 
			// no side menu 
			if (showMenuIcon) { viewgroup.findViewById(ViewIds.menuIcon).setVisibility(View.VISIBLE); ((MyImageView) viewgroup.findViewById(ViewIds.menuIcon)).setImageResource(DrawableResIds.icMenu); } 
			else viewgroup.findViewById(ViewIds.menuIcon).setVisibility(View.GONE); 
			// The "-1" tag marks the icon as not being a side menu toggle.
			viewgroup.findViewById(ViewIds.menuIcon).setTag("-1"); 
			if (showBackButton) {
				ImageButton btn = (ImageButton) viewgroup.findViewById(ViewIds.backButton); 
				btn.setVisibility(View.VISIBLE); 
				UiHelper.setImageViewTint(btn, getResources().getColor(AppColors.headerTint)); 
				btn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { onBackPressed(); } }); 
			}
		}
		
		if (subtitle==null) showTitleOnly(title); 
		else showTitleAndSubtitle(title, subtitle); 
	}

	public void setProfilePhoto(int drawResId) {
		MyImageView view = (MyImageView) findViewById(ViewIds.profilePhoto); 
		view.setupResourcePhoto(drawResId); 
		view.setVisibility(View.VISIBLE); 
	}

    @Override public void onBackPressed() { 
		super.onBackPressed();
	}
    /**
     * Returns false when the press was used to close the open side menu or to call openSideMenu
     * while the drawer panel is visible, and true when normal back handling should go on. Any
     * exception, for example from a layout without these views, also yields true.
     */
    public boolean handleBackPressed() {
        try {
        	if (findViewById(ViewIds.sideMenuOverlay).getVisibility()==View.VISIBLE) { findViewById(ViewIds.menuIcon).performClick(); return false; }
        	else if (findViewById(ViewIds.drawerPanel).getVisibility()==View.VISIBLE) { openSideMenu(); return false; }
        } catch (Exception e) {}
        return true; 
    }

    public enum SaveKey { resumeCount; } 

    /**
     * Slides the side menu in or out by changing the scroll view's left margin, optionally
     * animated, and shows or hides the dimming overlay that closes it on tap. Docked menus tagged
     * "alwaysshown" are left untouched.
     */
    public void setSideMenuOpen(boolean open, boolean animation) { 
		final LinearLayout frame = (LinearLayout) activity.findViewById(ViewIds.sideMenuOverlay); 
    	final ScrollView scrollview = (ScrollView) activity.findViewById(ViewIds.sideMenuScroll); 
    	int scrollWidth = UiHelper.dpToPx(activity, SideMenu.getHeaderHeight(activity)); 
    	if (scrollview.getTag()!=null && scrollview.getTag().toString().equals("alwaysshown")) return; 
		RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) scrollview.getLayoutParams()); 
		if (open) {
			setDrawerOpen(false);
			frame.setVisibility(View.VISIBLE); 
			if (AppUtils.isHoneycombOrLater() && animation) {
				// The layout jumps to its final place first and the animation starts from the old
				// offset: at a margin of -300 the menu moves to 0 and is drawn translated from
				// -300 back to 0.
				int oldposition = 0 - params.leftMargin; 
				params.leftMargin = 0; 
				scrollview.setLayoutParams(params);
				TranslateAnimation anim = new TranslateAnimation(-oldposition, 0, 0, 0); 
				anim.setInterpolator(new DecelerateInterpolator()); 
				anim.setDuration(400); 
				scrollview.clearAnimation();
				scrollview.startAnimation(anim); 
			}
			else {
				// old device or animation==false
				params.leftMargin = 0; 
				scrollview.setLayoutParams(params); 
			}
			// Requires sideMenuHelper to exist, which setHeader ensures when the side menu is
			// enabled.
			sideMenuHelper.rebuildIfChanged(); 
			// Tapping the overlay clicks the menu icon, which closes the menu, and the listener
			// removes itself so it fires only once.
			frame.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) { activity.findViewById(ViewIds.menuIcon).performClick(); frame.setOnClickListener(null); } 
			}); 
			// The header is refreshed 500 ms after opening.
			new Handler().postDelayed(new Runnable() {
				public void run() { sideMenuHelper.refreshHeader(); } 
			}, 500);
			// On devices before Honeycomb the menu photos are loaded when opened and unloaded when
			// closed, keeping bitmaps out of memory while hidden.
			if (!AppUtils.isHoneycombOrLater()) { // load the side menu photos again
				ArrayList<View> views = UiHelper.findViewsByClass((ViewGroup) scrollview, MyImageView.class); 
				if (views.size()>0) {
					for (View view : views) ((MyImageView) view).requestLoad(); 
				}
			}
		}
		else {
			// hide
			frame.setOnClickListener(null); 
			frame.setVisibility(View.GONE); 
			if (AppUtils.isHoneycombOrLater() && animation) {
				int newpos = -scrollWidth; 
				// Open at margin 0 with a 300 px menu gives a distance of |-300-0| = 300, so the
				// menu is drawn from +300 and slides back to its new hidden margin.
				int oldposition = Math.abs(newpos - params.leftMargin); 
				params.leftMargin = newpos; 
				scrollview.setLayoutParams(params);
				TranslateAnimation anim = new TranslateAnimation(oldposition, 0, 0, 0); 
				anim.setInterpolator(new DecelerateInterpolator());
				anim.setDuration(350);
				scrollview.clearAnimation();
				scrollview.startAnimation(anim); 
			}
			else {
				// old device or disabled animation
				params.leftMargin = -scrollWidth; 
				scrollview.setLayoutParams(params); 
			}

			if (!AppUtils.isHoneycombOrLater()) { // unload the side menu photos
				ArrayList<View> views = UiHelper.findViewsByClass((ViewGroup) scrollview, MyImageView.class); 
				if (views.size()>0) {
					for (View view : views) { ((MyImageView) view).unloadImage(); }
				}
			}
		}
	}

    /**
     * Two header styles exist: a single titleText view, or headerTitleText with subtitleText; each
     * method shows one pair and hides the other.
     */
    public void showTitleAndSubtitle(String title, String subtitle) { findViewById(ViewIds.titleText).setVisibility(View.GONE); TextView t = (TextView) findViewById(ViewIds.headerTitleText); t.setVisibility(View.VISIBLE); t.setText(title); t = (TextView) findViewById(ViewIds.subtitleText); t.setVisibility(View.VISIBLE); t.setText(subtitle);	}
    public void showTitleOnly(String text) { TextView t = (TextView) findViewById(ViewIds.titleText); t.setVisibility(View.VISIBLE); t.setText(text); ((TextView)findViewById(ViewIds.headerTitleText)).setVisibility(View.GONE); ((TextView)findViewById(ViewIds.subtitleText)).setVisibility(View.GONE); }
    /**
     * Writes only the subtitleText view, while setAllTitleTexts writes titleText and
     * headerTitleText but not the subtitle.
     */
    public void setTitleText(String text) { ((TextView) findViewById(ViewIds.subtitleText)).setText(text); }
    public void setAllTitleTexts(String text) { ((TextView) findViewById(ViewIds.titleText)).setText(text); ((TextView) findViewById(ViewIds.headerTitleText)).setText(text); } 

	/**
	 * Positions 1 to 3 are supported; other positions map to id 0 and the method returns when no
	 * view is found.
	 */
	public void setIconButton(int position, Bitmap b, View.OnClickListener listener, boolean tint) {
		MyImageView view = (MyImageView) findViewById(this.getIconViewId(position)); 
		if (view==null) return; 
		view.setVisibility(View.VISIBLE); 
		view.setImageBitmap(b); 
		view.setOnClickListener(listener); 
		// With tint off, 0 is passed as the tint colour.
		UiHelper.setImageViewTint(view, tint?getResources().getColor(AppColors.headerTint):0); 
		findViewById(this.getIconContainerId(position)).setVisibility(View.VISIBLE); 
	}

	public void setIconVisible(int position, boolean visible) {
		MyImageView view = (MyImageView) findViewById(getIconViewId(position));
		if (view==null) return;
		view.setVisibility(visible?View.VISIBLE:View.GONE); 
		findViewById(this.getIconContainerId(position)).setVisibility(visible?View.VISIBLE:View.GONE); 
	}

	/**
	 * Counts of 0 or below hide the badge, though the text is still updated.
	 */
	public void setBadgeCount(int position, int count) { 
		TextView view = (TextView) findViewById(getSecondaryIconId(position)); 
		if (view==null) return; 
		view.setVisibility(count>0?View.VISIBLE:View.GONE); view.setText(count+""); 
	}

	/**
	 * Maps header positions 1, 2 and 3 to their icon views; any other position yields 0.
	 */
	public int getIconViewId(int position) {
		if (position==1) return ViewIds.iconButton1;
		else if (position==2) return ViewIds.iconButton2; 
		else if (position==3) return ViewIds.iconButton3; 
		return 0; 
	}

	/**
	 * The bar shows only for non-empty text, and the body container gets a 50 dp bottom margin
	 * while it is shown so content is not hidden behind it. The listener is set even when the bar
	 * stays hidden.
	 */
	public void showBottomBar(String text, int iconResId, View.OnClickListener listener) {
		boolean visible = text!=null && text.length()>0;
		findViewById(ViewIds.bottomBar).setVisibility(visible?View.VISIBLE:View.GONE);
		findViewById(ViewIds.bottomBar).setOnClickListener(listener);
		findViewById(ViewIds.bottomBar).setClickable(true);
		if (text!=null) ((TextView) findViewById(ViewIds.bottomBarText)).setText(text);
		if (iconResId>0) ((ImageView) findViewById(ViewIds.bottomBarIcon)).setImageResource(iconResId);
		((FrameLayout.LayoutParams) findViewById(ViewIds.bodyContainer).getLayoutParams()).bottomMargin = UiHelper.dpToPx(activity, visible?50:0);
	}

	public void showSecondaryButton(View.OnClickListener listener) {
		findViewById(ViewIds.secondaryButton).setVisibility(View.VISIBLE);
		findViewById(ViewIds.secondaryButton).setOnClickListener(listener);
	}

	/**
	 * Maps positions 1 to 3 to badge views; other positions yield 0.
	 */
	public final int getSecondaryIconId(int position) {
		if (position==1) return ViewIds.badge1;
		else if (position==2) return ViewIds.badge2;
		else if (position==3) return ViewIds.badge3;
		return 0; 
	}

	/**
	 * The caption must be non-null because it is uppercased, and the position must map to an
	 * existing button.
	 */
	public void setTextButton(int position, String caption, View.OnClickListener listener) {
		Button b = (Button) findViewById(this.getButtonId(position));
		b.setVisibility(View.VISIBLE); 
		b.setText(caption.toUpperCase()); 
		b.setOnClickListener(listener); 
		findViewById(this.getIconContainerId(position)).setVisibility(View.VISIBLE); 
	}

	public void showIconButton(int position, int imageResId, View.OnClickListener listener) {
		showIconButtonInternal(position, imageResId, listener, true); 
	}

	public void showIconButtonInternal(int position, int imageResId, View.OnClickListener listener, boolean tint) {
		// Decodes the drawable at 55 dp square before handing the bitmap to setIconButton, which
		// tints it in the header colour.
		int siz = UiHelper.dpToPx(activity, 55); 
		Bitmap bitmap = UiHelper.decodeResource(getResources(), imageResId, siz, siz); 
		this.setIconButton(position, bitmap, listener, tint);
	}

	public void setButtonVisible(int position, boolean visible) {
		View iconcontainer = findViewById(this.getIconContainerId(position)); 
		if (iconcontainer==null) return; 
		iconcontainer.setVisibility(visible?View.VISIBLE:View.GONE);
		Button b = (Button) findViewById(this.getButtonId(position));
		if (b==null) return; 
		b.setVisibility(visible?View.VISIBLE:View.GONE); 
	}

	/**
	 * Besides returning the id, on API levels below 19 this call gives the second text button a
	 * solid background colour on every call.
	 */
	public int getButtonId(int position) {
		// below API 19 the second button gets a solid background
		if (position==2 && !AppUtils.isSdkAtLeast(19)) findViewById(ViewIds.textButton2).setBackgroundColor(getResources().getColor(AppColors.buttonBackground));
		if (position==1) return ViewIds.textButton1; 
		else if (position==2) return ViewIds.textButton2; 
		else if (position==3) return ViewIds.textButton3; 
		return 0; 
	}

	/**
	 * Maps positions 1 to 3 to the containers that hold each header icon and text button; other
	 * positions yield 0.
	 */
	public final int getIconContainerId(int position) { if (position==1) return ViewIds.buttonContainer1; else if (position==2) return ViewIds.buttonContainer2; else if (position==3) return ViewIds.buttonContainer3; return 0;	}

	/**
	 * Posts to the UI thread so background work can toggle the indicator; a layout without it is
	 * ignored.
	 */
	public void setProgressVisible(final boolean visible) {
		runOnUiThread(new Runnable() {
			public void run() {
				View v = findViewById(ViewIds.progressIndicator); 
				if (v!=null) v.setVisibility(visible?View.VISIBLE:View.GONE);	
			}
		});
	}

	// starts the group sync after the given delay unless the sync service is already running
	public boolean startSyncDelayed(long delayMillis) {
		// The running check happens when this is called, not when the delayed task fires.
		if (!AppUtils.isServiceRunning(SyncService.class, activity)) {
			Runnable task = new Runnable() {
				public void run() {
					Intent intent = new Intent(activity, SyncService.class);
					// The Messenger wraps the activity's main-looper handler so the service can
					// send replies back to this screen.
					intent.putExtra("com.leaf.app.service.SyncService", new Messenger(activity.handler));
					intent.putExtra("notify_activity_when_done", true);
					intent.putExtra("type", "sync_group_complete");
					// Enqueued under the fixed job id 6701 with extras asking the service to
					// notify the activity when the group sync completes.
					JobIntentService.enqueueWork(activity, SyncService.class, 6701, intent);
				}
			};
			handler.postDelayed(task, delayMillis);
			return true;
		}
		return false;
	}

	/** Starts the group sync after delayMillis (see startSyncDelayed); true when one was scheduled. */
	@Override
	public boolean waitForSync(long delayMillis) { return startSyncDelayed(delayMillis); }

	/**
	 * Recursively detaches background drawable callbacks and empties every ViewGroup; AdapterView
	 * children are left alone because AdapterView does not support removeAllViews.
	 */
	public void __unbindDrawables(View view) {
		if (view==null) return; 
		if (view.getBackground()!=null) view.getBackground().setCallback(null); 
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i=0; i<((ViewGroup) view).getChildCount(); i++) __unbindDrawables(((ViewGroup) view).getChildAt(i)); 
			((ViewGroup) view).removeAllViews(); 
		}
	}

	/**
	 * Has effect only on Lollipop and later; a positive delay posts the change through the
	 * main-looper handler.
	 */
	@SuppressLint("NewApi") public void setStatusBarColor(final int color, int delay) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { 
	    	final Runnable newtask = new Runnable() { 
	    		public void run() { getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); getWindow().setStatusBarColor(color); } 
	    	};
	    	if (delay>0) handler.postDelayed(newtask, delay); else newtask.run(); 
	    }
	}

	/**
	 * Final and always false, so subclasses cannot enable rotation through it.
	 */
	public final boolean allowsOrientationChange() { return false; }

	//-------------------------------------------------------- screenshot detection ------------------------------------------------------------------------------
	public void startScreenshotDetection() {
		// Returning early keeps a second detector from being started.
		if (this.screenshotDetector!=null) return; 
		screenshotDetector = new ScreenshotDetector(activity, new ScreenshotDetector.ScreenshotListener() {
			@Override public void onScreenshotDetected(String filename) {
				// Detections are ignored while windowActive is false.
				if (!windowActive) return; 
				AppUtils.logDebug("Screenshot detected!"); 
				// The screenshot file is deleted unless AppSettings.userId equals 3; deletion
				// errors are swallowed.
				if (AppSettings.userId!=3) { try { File file = new File(filename); file.delete(); } catch (Exception e) { e.toString(); } }
				UiHelper.showMessageBoxRes(activity, StringRes.screenshotTitle, StringRes.screenshotMessage, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { onScreenshotDialogDismissed(); } 
				});
			}
			@Override public void onListening() {
			}
		}); 
		screenshotDetector.start(); 
	}

	/**
	 * Safe to call repeatedly; onDestroy calls it whether or not detection was started.
	 */
	public void stopScreenshotDetection() {
		if (screenshotDetector==null) return; 
		screenshotDetector.stop(); 
		screenshotDetector = null; 
	}
	
	public void onScreenshotDialogDismissed() { }
	
	public void setTitleAndSubtitleResource(int titleId, int subtitleId) {
		setHeader(getString(titleId), subtitleId==-1?null:getString(subtitleId));
	}
	
	public ThumbReceiver thumbReceiver; 
    /**
     * Refreshes profile or group thumbnails on screen when a broadcast carries a positive
     * out_userid or out_groupid; 0 means the extra is absent.
     */
    public class ThumbReceiver extends BroadcastReceiver {
    	@Override public void onReceive(Context context, Intent intent) {
    		int newuid = intent.getIntExtra("out_userid", 0); 
    		if (newuid>0) refreshProfilePhotos(newuid); 
    		int ngroupid = intent.getIntExtra("out_groupid", 0); 
    		if (ngroupid>0) refreshGroupPhotos(ngroupid); 
    	}
    }

    /**
     * Registers at most one receiver per instance for the new-thumbnail action with the default
     * category.
     */
    public void registerThumbReceiver() {
    	if (thumbReceiver!=null) return; 
    	thumbReceiver = new ThumbReceiver(); 
		IntentFilter filter = new IntentFilter("com.leaf.app.action.NEW_USERTHUMB");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		this.registerReceiver(thumbReceiver, filter); 
    }
    
	/**
	 * Finds views under contentFrame tagged "pp" plus the user id, for example "pp42" for user 42,
	 * and reloads each MyImageView among them.
	 */
	public void refreshProfilePhotos(int newuid) {
		// refresh thumbs in content 
		ArrayList<View> views = UiHelper.findViewsByTag((ViewGroup) findViewById(ViewIds.contentFrame), "pp"+newuid); 
		AppUtils.logDebug("fffff __refreshProfilePhoto uid="+newuid+" ; views cnt="+views.size()); 
		if (views.size()>0) for (View item : views) if (item instanceof MyImageView) { ((MyImageView) item).unloadImage(); ((MyImageView) item).requestLoad(); }
	}
	
	/**
	 * Same as refreshProfilePhotos with "gp" plus the group id, but also sets hasRequest before
	 * asking the view to load again.
	 */
	public void refreshGroupPhotos(int newgid) {
		ArrayList<View> views = UiHelper.findViewsByTag((ViewGroup) findViewById(ViewIds.contentFrame), "gp"+newgid); 
		if (views.size()>0) for (View item : views) if (item instanceof MyImageView) {
			((MyImageView) item).unloadImage(); 
			((MyImageView) item).hasRequest = true; 
			((MyImageView) item).requestLoad(); 	
		}
	}

	/**
	 * Shows the loading indicator and refreshes settings; on success it hides the indicator and
	 * runs the action, catching its exceptions. On failure ErrorRetryTask offers a retry button
	 * that calls this method again with the same action, so retries can repeat until a refresh
	 * succeeds.
	 */
	public void runWithRetry(final Runnable action) {
		__showLoadingIndicator(true);
		SyncApi.refreshSettingsAsync(activity, new Runnable() {
			public void run() {
				__hideLoadingIndicator();
				try {
					if (action != null) action.run();
				} catch (Exception e) { e.printStackTrace(); }
			}}, new ErrorRetryTask(BaseActivity.this, action));
	}

	/**
	 * Lowest window brightness applyScreenBrightness will set, on the 0 to 1 scale.
	 */
	private float SCREEN_BRIGHTNESS_MIN = 0.75f; 

	/**
	 * Captures the starting brightness once, then sets the window to at least
	 * SCREEN_BRIGHTNESS_MIN. A window value of -1 means follow the system, so the system setting
	 * is read instead: 128/255 is about 0.5, and max(0.75, 0.5) gives 0.75.
	 */
	public void applyScreenBrightness() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		if (screenBrightness==-1f) {
			screenBrightness = lp.screenBrightness; 
			if (screenBrightness==-1f) {
				// fall back to the system brightness setting
				try { screenBrightness = (float) Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS)/255f; } catch (Settings.SettingNotFoundException e) { e.printStackTrace(); }
			}
		}
		lp.screenBrightness = Math.max(SCREEN_BRIGHTNESS_MIN, screenBrightness); 
		getWindow().setAttributes(lp);
	}
	
    /**
     * Does nothing until applyScreenBrightness has captured a value.
     */
    public void restoreScreenBrightness() {
    	if (screenBrightness==-1f) return; 
    	WindowManager.LayoutParams lp = getWindow().getAttributes();
    	lp.screenBrightness = screenBrightness;
    	getWindow().setAttributes(lp);    	
    }
    
    /**
     * Reads the appLocale string and, when it is non-empty, updates the resource configuration
     * with that language tag; on older platforms or with an empty string nothing changes, and any
     * exception is printed and ignored.
     */
    public final void applyLocale() {
		try { 
   		   	if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) { 
   		   		String lang = getString(StringRes.appLocale);
   				if (lang.length()>0) {
   					Locale locale = Locale.forLanguageTag(lang);
   					Configuration cfg = getResources().getConfiguration();
   					if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) cfg.setLocale(locale);
   					else cfg.locale = locale;
   					DisplayMetrics dm = getResources().getDisplayMetrics();
   					getResources().updateConfiguration(cfg, dm);
   				}
            }
		} catch (Exception e) { e.printStackTrace(); } 
	}
}
