/*
 * Manages a sliding menu panel on the right of a host activity, keeping a list of MenuRow items
 * and rendering them into a LinearLayout inside the panel. A panel counts as out when its
 * RelativeLayout rightMargin is 0 and as pushed off-screen when the margin equals minus its pixel
 * width. The static show and hide methods switch between these two positions and, on Honeycomb or
 * later, play a 350 ms TranslateAnimation from the old position. A tag picks one of two panels,
 * with 1 meaning primary and anything else secondary. Before Honeycomb, images in the panel are
 * unloaded on hide and requested again on show.
 */
package app.net;

import app.model.BaseActivity;
import app.model.MenuRow;

import app.util.AppUtils;
import app.util.UiHelper;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;

import java.util.ArrayList;

/**
 * (Right side bar panel)
 */
public class DrawerPanel {
    
    /**
     * Rows in display order. clearItems swaps in a new list rather than emptying this one, so a
     * reference taken earlier keeps the old rows.
     */
    public ArrayList<MenuRow> items = new ArrayList<MenuRow>();
    public String title;   
    public BaseActivity host;    
    /**
     * Both ids are set in init: tag 1 gives the primary panel and its list, and any other tag
     * gives the secondary ones.
     */
    public int listId;
    public int panelId;
    /**
     * Bumped on every renderItems call and handed to each row's createView, so each render pass
     * gets a distinct number.
     */
    public int renderCount = 0;    
    
    /**
     * Width in dp, not pixels. Callers pass it through UiHelper.dpToPx before comparing it with
     * layout margins.
     */
    public static int getPanelWidth(Context context) {
        return UiHelper.isLargeScreen(context) ? 290 : 220;          
    } 
            
    /**
     * Passing a null title makes init fall back to the default side panel title string.
     */
    public DrawerPanel(int tag, BaseActivity host) {
        init(tag, host, null); 
    }
    
    public DrawerPanel(int tag, BaseActivity host, int titleResId) {
        init(tag, host, host.getString(titleResId)); 
    }
    
    public static BaseActivity getHost(DrawerPanel panel) {
        return panel.host;
    }
    
    /**
     * Show the menu on the panel.
     * @param host
     * @param panelId
     */
    public static void showPanel(
            final BaseActivity host,
            final int panelId
        ) {
        
        if (host == null) return;
        final View panel = host.findViewById(panelId);
        if (panel == null) return;
        
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) panel.getLayoutParams();       
        
        if (!AppUtils.isHoneycombOrLater()) {
            params.rightMargin = 0;
            panel.setLayoutParams(params); 
        } else {
            // Distance from the current margin to the open position. For example, a closed 220 dp
            // panel at density 2 has rightMargin -440, which gives 440.
            int startOffset = Math.abs(0 - params.rightMargin);
            params.rightMargin = 0;
            // The margin jumps to the open position first. The animation then draws the view
            // shifted right by startOffset and slides it to 0, so the panel appears to move from
            // where it was.
            panel.setLayoutParams(params); 
            TranslateAnimation translate;
            
            translate = new TranslateAnimation(
                    startOffset,
                    0,
                    0, 
                    0);
            
            translate.setInterpolator(new DecelerateInterpolator());
            translate.setDuration(350);
            
            panel.clearAnimation();
            panel.startAnimation(translate);
        }
        
        // Both overlays share one listener, which detaches itself from both after the first click,
        // so a single tap calls openSideMenu once.
        host.findViewById(R.id.side_panel_overlay).setVisibility(View.VISIBLE);
        host.findViewById(R.id.side_panel_overlay_secondary).setVisibility(View.VISIBLE);
        
        View.OnClickListener listener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                host.openSideMenu();   
                host.findViewById(R.id.side_panel_overlay).setOnClickListener(null);
                host.findViewById(R.id.side_panel_overlay_secondary).setOnClickListener(null);
            }
            
        };
        
        host.findViewById(R.id.side_panel_overlay).setOnClickListener(listener);
        host.findViewById(R.id.side_panel_overlay_secondary).setOnClickListener(listener);    
        
        // This only has an effect before Honeycomb, where images were unloaded when the panel was
        // hidden.
        DrawerPanel.refreshImages(host, panelId);
    }
        
    public static void hidePanelAnimated(final Activity host, final int panelId) {
        hidePanel(host, panelId, true);        
    }
    
    /**
     * Hide the panel. 
     * @param host
     * @param panelId
     * @param useAnimation
     */
    public static void hidePanel(
            final Activity host,
            final int panelId,
            final boolean useAnimation
        ) {
        
        if (host == null) return;
        
        final View panel = host.findViewById(panelId);
        if (panel == null) return;
        
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) panel.getLayoutParams();   
        // Closed position in pixels. A panel already at -panelWidth is left untouched, overlays
        // included.
        int panelWidth = UiHelper.dpToPx(host, getPanelWidth(host));
        
        if (params.rightMargin == -panelWidth) return;
        
        // Without animation, or before Honeycomb, the margin is set directly and the panel snaps
        // off-screen.
        if (!useAnimation || !AppUtils.isHoneycombOrLater()) {
            params.rightMargin = -panelWidth;
            panel.setLayoutParams(params); 
        } else  {

            // Gap from the current margin to the closed position. A fully open panel with
            // panelWidth 440 gives 440, so the animation runs from -440 to 0 and draws the view at
            // its old place after the margin has jumped.
            int startOffset = Math.abs(-panelWidth - params.rightMargin);
            params.rightMargin = -panelWidth;
            panel.setLayoutParams(params);                 
             
            TranslateAnimation translate = new TranslateAnimation(
                    -startOffset,
                    0,
                    0, 
                    0);
                
            translate.setInterpolator(new DecelerateInterpolator());
            translate.setDuration(350);
              
            panel.clearAnimation();
            panel.startAnimation(translate);
        }
         
        // Overlays and their listeners are removed whichever way the panel was moved.
        host.findViewById(R.id.side_panel_overlay).setVisibility(View.GONE);
        host.findViewById(R.id.side_panel_overlay).setOnClickListener(null);
        host.findViewById(R.id.side_panel_overlay_secondary).setVisibility(View.GONE);
        host.findViewById(R.id.side_panel_overlay_secondary).setOnClickListener(null);
        
        if (!AppUtils.isHoneycombOrLater()) {
                    
            ArrayList<View> images = UiHelper.findViewsByClass(
                    (ViewGroup) host.findViewById(panelId),
                    MyImageView.class
                );
            
            if (images.size() > 0) {
                for (View view : images) {
                    ((MyImageView) view).unloadImage();
                }
            }
        }
    }
    
    /**
     * Each call returns early for a panel that is missing or already at its closed margin.
     */
    public static void hidePanels(Activity host, boolean useAnimation) {
        hidePanel(host, R.id.side_panel, useAnimation);
        hidePanel(host, R.id.side_panel_secondary, useAnimation);
    }
    
    // edge 1 selects the primary panel, anything else the secondary one
    public static void showPanelAt(BaseActivity host, int edge) {
        showPanel(host, edge == 1 ? R.id.side_panel : R.id.side_panel_secondary);
    }
        
    /**
     * The view found by the id is cast to ViewGroup, and every MyImageView under it is asked to
     * load.
     */
    public static void refreshImages(Activity host, int panelId) {
        if (!AppUtils.isHoneycombOrLater()) {
            ArrayList<View> images = UiHelper.findViewsByClass(
                (ViewGroup) host.findViewById(panelId),
                MyImageView.class
            );
                    
            if (images.size() > 0) {
                for (View view : images) {
                    ((MyImageView) view).requestLoad();
                }
            }
        }     
    }
    
    /**
     * Hide this panel. 
     */  
    public void hide() {       
        DrawerPanel.hidePanelAnimated(host, panelId);
    }
    
    /**
     * Hide this panel with optional animation.
     */
    public void hideAnimated(boolean animated) { 
        DrawerPanel.hidePanel(host, panelId, animated);
    }
        
    /**
     * Only tag 1 does layout work. It sizes both panels to the pixel width, parks both at
     * rightMargin -width and wires the drag handle, so the secondary panel is sized only when a
     * primary one is initialised.
     */
    public void init(
            final int tag, 
            final BaseActivity host,
            final String title
        ) {
                
        this.host = host;
        this.title = title;   
        
        if (this.title == null) {
            this.title = host.getString(R.string.side_panel_default_title);
        }
        
        this.panelId = (tag == 1) ? R.id.side_panel : R.id.side_panel_secondary;
        this.listId = (tag == 1) ? R.id.side_panel_list : R.id.side_panel_secondary_list;
        
        if (tag == 1) {
            
            final ScrollView scroller = (ScrollView) host.findViewById(R.id.side_panel);
            final ViewGroup overlay = (ViewGroup) host.findViewById(R.id.side_panel_overlay);
            final ViewGroup overlay2 = (ViewGroup) host.findViewById(R.id.side_panel_overlay_secondary);          
            final RelativeLayout.LayoutParams scrollerParams = (RelativeLayout.LayoutParams) scroller.getLayoutParams();
            
            final int width = UiHelper.dpToPx(host, getPanelWidth(host));
            
            scrollerParams.width = width;
            scrollerParams.rightMargin = -width;
            
            ScrollView rootRight = (ScrollView) host.findViewById(R.id.side_panel_secondary);
            RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) rootRight.getLayoutParams();
            rightParams.width = width;
            rightParams.rightMargin = -width;
            
            View rightHandle = host.findViewById(R.id.main_content);
            
            // dragging the handle pulls the panel in from the right edge
            rightHandle.findViewById(R.id.drag_handle).setOnTouchListener(new View.OnTouchListener(){
    
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // X is relative to the handle, so dragging left gives negative values, and
                        // max clamps them at -width. With width 440, x -100 gives offset 100 and
                        // margin -340, while x -600 clamps to offset 440 and margin 0. A positive
                        // x gives a negative offset and pushes the panel past its closed margin.
                        int marginOffset = -(int) Math.max(event.getX(), -width);
                        scrollerParams.rightMargin = -width + marginOffset;
                        scroller.setLayoutParams(scrollerParams);
                        // The overlays appear only once more than 10 pixels of the panel are
                        // showing.
                        if (marginOffset > 10) {
                            overlay.setVisibility(View.VISIBLE);
                            overlay2.setVisibility(View.VISIBLE);
                        } else {
                            overlay.setVisibility(View.GONE);
                            overlay2.setVisibility(View.GONE);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // On release, a drag shorter than a third of the width goes to
                        // host.openSideMenu, and a longer one shows the primary panel. With width
                        // 440 the threshold is 146, so x -100 takes the first branch and x -200
                        // the second.
                        if (-event.getX() < width/3) {
                            DrawerPanel.getHost(DrawerPanel.this).openSideMenu();
                        } else {
                            DrawerPanel.showPanelAt(DrawerPanel.getHost(DrawerPanel.this), 1);
                        }
                    }
                    
                    // Returning false leaves the event unconsumed.
                    return false;
                }
                
            });
        }
    }
    
    public void addItem(MenuRow row)  { items.add(row); }    
    /**
     * Only the first row whose title equals the argument is removed. The break right after the
     * removal ends the for-each loop before its iterator runs over the changed list.
     */
    public void removeItem(final String title) {
      int index = 0;
      for (MenuRow row : items) {
          if (row.title.equals(title)) {
              items.remove(index);
              break;
          }
          index++;
      }
    }
    
    public void insertItemFirst(MenuRow row)  { items.add(0, row); }    
    
    /**
     * Render the items in the list immediately.
     */
    public void renderItems(boolean animate) {
        // The counter rises even when the list view is not found.
        ++renderCount;
        LinearLayout list = (LinearLayout) host.findViewById(listId);
        if (list == null) return;
        list.removeAllViews();
        // The header is added only for a non-empty title. init never leaves the title null, but
        // the public field can still be reassigned.
        if (title != null && title.length() > 0) {
            LayoutInflater inflater = LayoutInflater.from(host.getBaseContext());
            View header = inflater.inflate(R.layout.side_panel_header, list, false);
            TextView textView = (TextView) header.findViewById(R.id.side_panel_title);
            textView.setText(title);
            list.addView(header);
        }
        for (MenuRow r : items) {
            list.addView(r.createView(host, list, renderCount));
        }
        // Image loading is requested only when animating, and refresh passes false.
        if (animate) refreshImages(host, listId);
    }
        
    /**
     * Returns true when the panel's right margin is 0, the position showPanel sets, and toggle
     * then hides the panel.
     */
    public boolean isClosed() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) host.findViewById(panelId).getLayoutParams();
        return params.rightMargin == 0;
    }
    
    public void clearItems() { items = new ArrayList<MenuRow>(); }
    
    public void show() {
        DrawerPanel.showPanel(host, panelId);       
    }

    public void toggle() {
        
        // The other panel is snapped to its closed margin without animation, and its overlays are
        // left as they are.
        int tag = panelId == R.id.side_panel ? R.id.side_panel_secondary : R.id.side_panel;
        final View panel = host.findViewById(tag);
        if (panel == null) return;
        
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) panel.getLayoutParams();
        params.rightMargin = -UiHelper.dpToPx( host, getPanelWidth(host));       
        host.findViewById(tag).setLayoutParams(params);        
        
        if (isClosed()) {
            hide();
        } else {
            // Only the showing path calls host.setSideMenuOpen, and hiding leaves that state
            // alone.
            host.setSideMenuOpen(false, false);
            show();
        }
    }
    
    public void refresh() {
        renderItems(false);
    }
}
