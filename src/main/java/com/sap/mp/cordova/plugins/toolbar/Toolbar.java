package com.sap.mp.cordova.plugins.toolbar;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.sap.mp.cordova.plugins.authProxy.AuthProxy;
import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.smp.client.supportability.ClientLogger;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.Config;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class allows a developer to add native Actionbar items to the current activity.
 * 
 * The following items are always shown
 * 
 * Reload - a button to reload the current screen
 * Home - a button to return the user to the default start page 
 * Help - a button to open the help URL given by the "helpUrl" preference.
 * 
 * You can then use the add & show methods to add items to the top bar.
 * 
 * Selecting a custom item sends a result to the callback registered with "add".
 * 
 * Double tapping the screen toggles the visibility of the Actionbar.
 */
public class Toolbar extends SMPBasePlugin implements GestureDetector.OnDoubleTapListener {

  /**
   * Custom items in the order they were added; an item's position here is its menu id minus
   * CUSTOM_START, so removing or reordering entries shifts which callback a tap reaches.
   */
  private List<MenuOptions> menuList;

  private static final int REFRESH = Menu.FIRST;
  private static final int HOME = Menu.FIRST + 2;
  private static final int HELP = Menu.FIRST + 3;
  /**
   * Custom ids start above every built-in id, so the default branch of onMessage sees only custom
   * items; e.g. the third added item gets id Menu.FIRST + 6 and offset 2.
   */
  private static final int CUSTOM_START = Menu.FIRST + 4;

  private GestureDetector detector;

  /**
   * One entry per "add" call; the callback is kept so every later selection of the item can report
   * to it.
   */
  private class MenuOptions {
    private String label;
    private String icon;
    private int showAsAction;
    private CallbackContext callbackContext;

    public MenuOptions(String label, String icon, int showAsAction, CallbackContext callbackContext) {
      this.label = label;
      this.icon = icon;
      this.showAsAction = showAsAction;
      this.callbackContext = callbackContext;
    }
  }

  private static String LOGGER_TAG = "SMP_TOOLBAR";
  static ClientLogger clientLogger = null;

  
  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    
    clientLogger = super.getLogger(LOGGER_TAG);
    menuList = new LinkedList<MenuOptions>();

    // We intercept tap events in order to handle the hiding of the
    // ActionBar
    detector = new GestureDetector(this.webView.getContext(), new GestureDetector.SimpleOnGestureListener());
    detector.setOnDoubleTapListener(this);
    // The root view has to be in place before any touch arrives, or double taps never reach the
    // detector.
    replaceRootView();
    android.app.ActionBar bar = cordova.getActivity().getActionBar();
    if (bar != null) {
      // The bar starts hidden; it appears only through "show" or a double tap.
      bar.hide();
    }
  }

  // We need to monitor touch events as well, so wrap the Webview with a custom LinearLayout that we provide
  // The Webview is detached from any other parent it already has
  private void replaceRootView() {
    LinearLayout root = new LinearLayout(cordova.getActivity()) {
      // Returning false lets every event continue to the WebView; the detector only watches the
      // stream.
      public boolean onInterceptTouchEvent(MotionEvent ev) { // Intercept events and pass them to our detector
        detector.onTouchEvent(ev);
        return false;
      }
    };

    root.setOrientation(LinearLayout.VERTICAL);
    root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0F));

    ViewParent parent = webView.getView().getParent();
    // A view with a parent cannot be added to another group, so it is detached first.
    if (parent != null && parent != root) { // Existing parent not our root... remove view
      ViewGroup vg = (ViewGroup) parent;
      vg.removeView(webView.getView());
    }
    root.addView(webView.getView());
    cordova.getActivity().setContentView(root);
  }

  // Drop the custom items and rebuild the options menu
  public void onReset() {
    menuList.clear();
    cordova.getActivity().invalidateOptionsMenu();
  }

  @Override
  public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
    if (action.equals("add")) {
      JSONObject options = args.getJSONObject(0);
      String label = options.optString("label", "");
      String icon = options.optString("icon", null);
      int showAsAction = options.optInt("showAsAction", 0);
      // No result is sent now; the callback stays open for later selections.

      // The list changes on the UI thread, where invalidateOptionsMenu makes the activity rebuild
      // the menu, which arrives back here as "onCreateOptionsMenu".
      cordova.getActivity().runOnUiThread(new Runnable() {
        public void run() {
          menuList.add(new MenuOptions(label, icon, showAsAction, callbackContext));
          cordova.getActivity().invalidateOptionsMenu();
        }
      });

    } else if (action.equals("clear")) {
      cordova.getActivity().runOnUiThread(new Runnable() {
        public void run() {
          menuList.clear();
        }
      });
      final android.app.ActionBar bar = cordova.getActivity().getActionBar();
      // Without an action bar, the stored list is still emptied and success is still reported.
      if (bar != null) {
        cordova.getActivity().runOnUiThread(new Runnable() {
          public void run() {
            cordova.getActivity().invalidateOptionsMenu();
            bar.hide();
          }
        });
      }
      callbackContext.success();

    } else if (action.equals("show")) {
      final android.app.ActionBar bar = cordova.getActivity().getActionBar();
      if (bar != null) {
        cordova.getActivity().runOnUiThread(new Runnable() {
          public void run() {
            bar.show();
          }
        });
      }
    } else {
      // False tells Cordova the action is unknown.
      return false;
    }
    return true;
  }

  // Handle whatever messages we are interested in handling
  public Object onMessage(String id, Object data) {

    if (id.equals("onCreateOptionsMenu")) {
      Menu menu = (Menu) data;
      // The menu is emptied first because buildMenu adds every item each time; without it items
      // would repeat on every rebuild.
      menu.clear();
      buildMenu(menu);
      return new Object();

    } else if (id.equals("onOptionsItemSelected")) {
      MenuItem item = (MenuItem) data;

      switch (item.getItemId()) {
      case REFRESH:
        webView.sendJavascript("window.location.reload(true);");
        break;
      case HELP:
        String helpUrl = preferences.getString("helpUrl", null);
        if ((helpUrl != null) && (helpUrl.length() > 0)) {
          try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri u = Uri.parse(helpUrl);
            intent.setData(u);
            cordova.getActivity().startActivity(intent);
          } catch (ActivityNotFoundException ex) {
            clientLogger.logError("Unable to launch help URL");
          }
        } else {
          clientLogger.logError("No helpUrl preference found");
        }
        break;
      case HOME:
        String homeUrl = null;
        String preference = preferences.getString("homeUrlkey", null);
        // The "homeUrlkey" preference names a key in the default shared preferences, and that key
        // holds the user's home URL; if either is missing, the start URL is used.
        if (preference != null) { // looks for the user defined home preference
          Context context = cordova.getActivity();
          SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
          homeUrl = sharedPreferences.getString(preference, null);
        }
        if (homeUrl == null) {
          homeUrl = Config.getStartUrl();
        }
        if (homeUrl.toLowerCase(Locale.getDefault()).startsWith("https") && AuthProxy.isRedirectingRequests()) {
          homeUrl = "http" + homeUrl.substring("https".length());
        }
        webView.loadUrl(homeUrl);
        break;
      default: // These are the user defined operations
        int offset = item.getItemId() - CUSTOM_START;
        // The bounds check drops ids from a menu built before the list was cleared or reset.
        if (offset >= 0 && (offset < menuList.size())) {
          MenuOptions menuOptions = menuList.get(offset);
          PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
          // Keeping the callback lets the same item fire again.
          pluginResult.setKeepCallback(true);
          menuOptions.callbackContext.sendPluginResult(pluginResult);
        }
        break;
      }
      // A non-null result marks the message as handled; null lets other plugins handle it.
      return new Object();
    }
    return null;
  }

  // Build the menu items in the action bar
  private void buildMenu(Menu menu) {
    MenuItem lastItem = null;
    lastItem = menu.add(Menu.NONE, REFRESH, Menu.NONE, "Refresh");
    lastItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    setMenuItemIcon(lastItem, "ic_menu_refresh");
    lastItem = menu.add(Menu.NONE, HOME, Menu.NONE, "Home");
    lastItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    setMenuItemIcon(lastItem, "ic_menu_home");
    lastItem = menu.add(Menu.NONE, HELP, Menu.NONE, "Help");
    // Help carries no icon and stays in the overflow menu.
    lastItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    for (int i = 0; i < menuList.size(); i++) {
      MenuOptions menuOptions = menuList.get(i);
      // The id must equal CUSTOM_START plus the list index, matching the offset computed in
      // onMessage.
      lastItem = menu.add(Menu.NONE, CUSTOM_START + i, Menu.NONE, menuOptions.label);
      setMenuItemIcon(lastItem, menuOptions.icon);
      lastItem.setShowAsAction(menuOptions.showAsAction);
    }
  }

  // These pick the icon for the right menu item
  private void setMenuItemIcon(MenuItem lastItem, String iconName) {
    // Null or empty names leave the item without an icon.
    if (iconName != null && (iconName.length() > 0)) {
      Resources resources = cordova.getActivity().getResources();
      // A name with no matching drawable gives 0.
      int iconId = resources.getIdentifier(iconName, "drawable", cordova.getActivity().getPackageName());
      lastItem.setIcon(iconId);
    }

  }

  /*
   * On receiving a double tap action, we hide or show the ActionBar depending on the current visibility state.
   */
  public boolean onDoubleTap(MotionEvent e) {
    android.app.ActionBar bar = cordova.getActivity().getActionBar();
    if (bar != null) {
      if (bar.isShowing()) {
        bar.hide();
      } else {
        bar.show();
      }
    }
    // False leaves the tap unconsumed, though returning true would not stop the WebView from
    // getting it, since the intercept always returns false.
    return false;
  }

  public boolean onDoubleTapEvent(MotionEvent e) {
    return false;
  }

  public boolean onSingleTapConfirmed(MotionEvent e) {
    return false;
  }

}
