/*
 * Runs the launcher's home screen. It takes a shared MainViewModel from the application, inflates
 * the home layout, and wires up the list controller, overlay, toolbar, search view and floating
 * button. It then observes LiveData from the models to keep these views current. Layout work runs
 * in a fixed order: window insets go into layoutPrefs, the first global layout sets layoutReady
 * and positions the guidelines, and later size changes of scrollView recompute the height, toolbar
 * size and clip bounds. Search, button gestures and back or home presses are passed to
 * components.homeController and presenter, which switch between numeric screen states.
 * handleAction maps numeric action codes to activity work.
 */
package dralalio.launcher.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import dralalio.launcher.R;
import dralalio.launcher.core.LauncherApplication;
import dralalio.launcher.core.MainViewModel;
import dralalio.launcher.purchase.ui.PurchaseProActivity;
import dralalio.launcher.scrollbar.ScrollbarHandle;
import dralalio.launcher.scrollbar.ScrollbarView;
import dralalio.launcher.scrollbar.ContentAdapter;
import dralalio.launcher.settings.ModernPreferencesActivity;
import dralalio.launcher.stream.StreamActivity;
import dralalio.launcher.util.AnimationEndAdapter;
import dralalio.launcher.util.CustomSearchView;
import dralalio.launcher.util.DialogUtil;
import dralalio.launcher.util.HeightUtil;
import dralalio.launcher.util.KotlinUtil;
import dralalio.launcher.util.KustomVariableSender;
import dralalio.launcher.util.LauncherUtils;
import dralalio.launcher.util.LocationHelper;
import dralalio.launcher.util.ScreenshotTask;
import dralalio.launcher.weather.PendingWeatherRequest;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ninja.sesame.lib.bridge.v1.SesameFrontend;

import unnamed.AppListItem;
import unnamed.ApplyIconPackAction;
import unnamed.DrawableResolver;
import unnamed.PurchaseModel;
import unnamed.GestureHelper;
import unnamed.HomeSection;
import unnamed.LauncherListController;
import unnamed.LauncherOverlay;
import unnamed.LauncherPresenter;
import unnamed.ResourceState;
import unnamed.SearchScreen;
import unnamed.TextSearchPanel;

/**
 * Registers itself in onCreate as the layout-change listener of scrollView, as the insets and
 * global-layout listener of rootView, and as an entitlement and preference listener; onDestroy
 * removes the preference and entitlement registrations.
 */
public class HomeActivity extends BaseActivity
        implements View.OnLayoutChangeListener, ViewTreeObserver.OnGlobalLayoutListener,
        View.OnApplyWindowInsetsListener, PurchaseModel.EntitlementListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set in onDestroy and checked by click, search, animation and layout callbacks that can still
     * fire afterwards, when components may already be null.
     */
    boolean destroyed;
    private LauncherOverlay launcherOverlay;
    private boolean hasFocus;
    /**
     * Stays false until onGlobalLayout first runs; inset and layout-change callbacks skip
     * guideline and metric work before then because view sizes are not known yet.
     */
    private boolean layoutReady = false;
    private HomeSection section;
    private LauncherPresenter presenter;
    /**
     * Shared sizing state from components; it holds the insets, toolbar height, toolbar padding
     * and the scroll view's height and width that the layout methods read and write.
     */
    public HeightUtil layoutPrefs;
    private MainViewModel components;
    /**
     * Filled lazily by getWindowToken and then reused.
     */
    private IBinder windowToken;
    private LauncherListController listController;
    private ContentAdapter contentAdapter;
    private ViewGroup rootView;
    private Guideline guidelineTop;
    private Guideline guidelineBottom;
    private View toolbarBox;
    private Toolbar toolbar;
    /**
     * Last value handled by animateSearchBar, so a repeated title update with the same visibility
     * does not restart the toolbar animation.
     */
    private boolean searchVisible;
    private CustomSearchView searchView;
    private TextView toolbarText;
    private Drawable navIcon;
    @Deprecated private Drawable overflowIcon;
    private ScrollbarView scrollView;
    private ScrollbarHandle scrollbarHandle;
    private RecyclerView recyclerView;
    FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the field is already set while the base class runs
        // its creation step.
        components = LauncherApplication.getMainViewModel(this);
        super.onCreate(savedInstanceState);

        // A true resource value clears any orientation lock; false locks the screen to NOSENSOR.
        setAllowRotation(getResources().getBoolean(R.bool.allow_rotation));

        LauncherUtils.updateLayoutDirection(getResources());

        components.sessionModel.setActive(true);
        layoutPrefs = components.heightUtil;
        presenter = components.presenter;
        // The theme is applied before setContentView so that the inflated views pick up its
        // attributes.
        setTheme(components.colorsModel.getThemeRes());
        setContentView(R.layout.activity_home);

        // Needs the inflated layout; the controller built below takes recyclerView, scrollView and
        // scrollbarHandle from here, so this order must hold.
        bindViews();

        listController = new LauncherListController(
                components,
                recyclerView,
                scrollView,
                scrollbarHandle);
        contentAdapter = listController.getContentAdapter();
        launcherOverlay = new LauncherOverlay(components, rootView);

        // Only registered when the controller supplies an adapter; onDestroy removes it under the
        // same null check.
        if(contentAdapter != null) layoutPrefs.registerListener(contentAdapter, false);

        // Size changes of scrollView arrive in onLayoutChange, insets in onApplyWindowInsets, and
        // the first full layout in onGlobalLayout.
        scrollView.addOnLayoutChangeListener(this);
        rootView.setOnApplyWindowInsetsListener(this);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        //Observe data
        bindObservers();
        components.prefs.registerOnSharedPreferenceChangeListener(this);
        // Entitlement changes re-apply the system UI flags through onEntitlementsChanged.
        components.purchaseModel.addEntitlementListener(this, false);

        // Applies system UI flags once at start; the hide-status-bar preference and entitlement
        // changes call it again later.
        refreshSystemUi();
        presenter.init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        destroyed = true;

        // Each release is null-checked, so teardown still works if creation stopped before these
        // fields were set.
        if(listController != null) listController.destroy();
        if(launcherOverlay != null) launcherOverlay.destroy();

        if(components != null) {
            components.prefs.unregisterOnSharedPreferenceChangeListener(this);
            components.purchaseModel.removeEntitlementListener(this);

            if(contentAdapter != null) {
                layoutPrefs.removeListener(contentAdapter);
            }

            // Cleared here, so any later callback must test destroyed before touching components.
            components = null;
        }

        if (presenter != null) presenter.destroy();
    }

    /**
     * Stores the scroll view's current height first, because the toolbar sizing and clip bounds
     * below read their values from layoutPrefs.
     */
    private void refreshLayoutMetrics() {
        layoutPrefs.setHeight(scrollView.getHeight());

        applyToolbarLayout();
        updateClipBounds();
    }

    /**
     * Example: top inset 24, toolbar height 56 and padding 8 make the box 24+56+8 = 88 pixels tall
     * and the toolbar inside it 56-8 = 48 pixels tall.
     */
    private void applyToolbarLayout() {
        ViewGroup.LayoutParams boxParams = toolbarBox.getLayoutParams();
        boxParams.height = layoutPrefs.getTopInset()
                + layoutPrefs.getToolbarHeight()
                + layoutPrefs.getToolbarPadding();
        toolbarBox.setLayoutParams(boxParams);

        ConstraintLayout.LayoutParams toolbarParams = (ConstraintLayout.LayoutParams) toolbar.getLayoutParams();
        toolbarParams.height = layoutPrefs.getToolbarHeight() - layoutPrefs.getToolbarPadding();
        toolbar.setLayoutParams(toolbarParams);
    }

    /**
     * Called only for horizontal size changes; vertical changes go through refreshLayoutMetrics
     * instead.
     */
    private void updateScrollbarWidth() {
        layoutPrefs.setWidth(scrollView.getWidth());
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindViews() {
        rootView = findViewById(R.id.root_view);
        scrollView = rootView.findViewById(R.id.scroll_view);
        scrollbarHandle = rootView.findViewById(R.id.scrollbar_handle);
        recyclerView =  scrollView.findViewById(R.id.recycler_view);
        fab = rootView.findViewById(R.id.large_fab);
        guidelineTop = rootView.findViewById(R.id.guideline_top);
        guidelineBottom = rootView.findViewById(R.id.guideline_bottom);
        toolbarBox = rootView.findViewById(R.id.toolbar_box);
        toolbar = toolbarBox.findViewById(R.id.toolbar);
        searchView = toolbar.findViewById(R.id.toolbar_search_view);

        // Only long press and fling are acted on; the other callbacks return false, so the
        // button's normal click handling is not blocked.
        GestureHelper gesturesFab = new GestureHelper(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {}

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                components.homeController.onFabLongPress();
            }

            // A fling counts only when it moves upward (negative velocityY) and faster vertically
            // than horizontally; vx 300, vy -900 passes, while vx 300, vy -200 does not. The
            // controller's result becomes the return value.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return velocityY < 0 && -velocityY > Math.abs(velocityX)
                        && !destroyed && components.homeController.onFabFling();
            }
        });

        gesturesFab.setEnabled(true);
        fab.setOnClickListener(v -> {
            if(!destroyed) components.homeController.onFabClick();
        });
        // Every touch goes to the gesture helper, and false is returned so the button still
        // receives the event and its click listener fires.
        fab.setOnTouchListener((v, event) -> {
            gesturesFab.onTouchEvent(event);
            return false;
        });

        initScrim(rootView.findViewById(R.id.scrim_view_top));

        setupToolbar();
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The rest of this method relies on the action bar that was just installed, so creation
        // fails at once if there is none.
        if(actionBar == null) throw new RuntimeException();
        // Both icons are kept in fields so the colors observer can tint them whenever the palette
        // changes.
        navIcon = LauncherUtils.mutableDrawable(DrawableResolver.getDrawable(this, R.drawable.ic_arrow_back_white_24dp));
        overflowIcon = LauncherUtils.mutableDrawable(DrawableResolver.getDrawable(this, R.drawable.ic_more_vert_white_24dp));
        //Set navigation and overflow icons
        actionBar.setHomeAsUpIndicator(navIcon);
        toolbar.setOverflowIcon(overflowIcon);
        toolbar.setNavigationOnClickListener(v -> {
            if(!destroyed) presenter.onBackPressed();
        });
        toolbarText = findViewById(R.id.toolbar_text);
        // On gaining focus, state 11 forwards to its screen and state 1 switches to state 5. On
        // losing focus, states 5 and 12 go back only when the query is empty, so typed text keeps
        // the search open. The casts rely on the screen matching the state.
        searchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
            if(!destroyed) {
                if(hasFocus) {
                    if(components.homeController.getState() == 11) {
                        ((ApplyIconPackAction)components.homeController.getScreen()).onSearchFocused();
                    } else if(components.homeController.getState() == 1) {
                        components.homeController.setState(5);
                    }
                } else if(components.homeController.getState() == 5) {
                    if(((SearchScreen)components.homeController.getScreen()).isQueryEmpty())
                        presenter.navigateBack(false);
                } else if(components.homeController.getState() == 12) {
                    if(((TextSearchPanel)components.homeController.getScreen()).isQueryEmpty())
                        presenter.navigateBack(false);
                }
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                if(!destroyed && components.homeModel.isSearchEnabled()) {
                    int state = components.homeController.getState();
                    // A null query is passed on as an empty string, and it is only passed on in
                    // states 5 and 12 while search is enabled.
                    s = s == null ? "" : s;
                    if(state == 5) {
                        ((SearchScreen)components.homeController.getScreen()).setQuery(s);
                    } else if(state == 12) {
                        ((TextSearchPanel)components.homeController.getScreen()).setQuery(s);
                    }
                }
                // Always reports the change as handled, even when the query was not passed on.
                return true;
            }
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submits are only handled in state 5; returning false elsewhere leaves the
                // SearchView's default behaviour.
                if(components.homeController.getState() == 5) {
                    // Text starting with a slash is tried as a debug command first; for example
                    // "/Demo" passes "Demo" on. An empty query, any other text or an unknown
                    // command falls through to the normal submit.
                    if(TextUtils.isEmpty(s) || s.charAt(0) != '/' ||
                            !handleDebugCommand(s.substring(1))) {
                        components.homeController.onSearchSubmit();
                    }
                    return true;
                }
                return false;
            }
        });
        // Returning false lets the SearchView run its default close after the optional back
        // navigation.
        searchView.setOnCloseListener(() -> {
            if(!destroyed && components.homeController.getState() == 5)
                presenter.navigateBack(false);

            return false;
        });

        // Mirrors the model's search-active flag onto the view: active means expanded, that is,
        // not iconified.
        components.homeModel.searchActive().observe(this, isSearchActive -> {
            if(!destroyed && isSearchActive != null) {
                searchView.setIconified(!isSearchActive);
                // If the first call left the view in the wrong state, it is set once more.
                if(searchView.isIconified() == isSearchActive)
                    searchView.setIconified(!isSearchActive);

                // The title text shows only while the search view is collapsed, so title and query
                // never share the toolbar.
                toolbarText.setVisibility(searchView.isIconified() ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * When the resource state clips the top inset, drawing starts toolbar-padding pixels down;
     * with padding 8 on a 1080×1800 view the bounds are Rect(0, 8, 1080, 1800). Null removes the
     * clipping.
     */
    private void updateClipBounds() {
        scrollView.setClipBounds(components.resourceState.clipsTopInset()
                ? new Rect(0, layoutPrefs.getToolbarPadding(),
                scrollView.getWidth(), scrollView.getHeight())
                : null);
    }

    private void updateGuidelines() {
        ConstraintLayout.LayoutParams topParams = (ConstraintLayout.LayoutParams) guidelineTop.getLayoutParams();
        ConstraintLayout.LayoutParams bottomParams = (ConstraintLayout.LayoutParams) guidelineBottom.getLayoutParams();
        boolean changed = false;

        int oldTopMargin = topParams.guideBegin;
        int oldBottomMargin = bottomParams.guideEnd;
        int newTopMargin = layoutPrefs.getTopInset();
        int newBottomMargin = layoutPrefs.getBottomInset();

        if(oldTopMargin != newTopMargin) {
            topParams.guideBegin = layoutPrefs.getTopInset();
            guidelineTop.setLayoutParams(topParams);
            changed = true;
        }

        if(oldBottomMargin != newBottomMargin) {
            bottomParams.guideEnd = layoutPrefs.getBottomInset();
            guidelineBottom.setLayoutParams(bottomParams);
            changed = true;
        }

        // When a guideline moved, a new layout pass is requested; when neither moved, no relayout
        // is requested, so the metrics are refreshed here directly.
        if(changed) {
            rootView.requestLayout();
            rootView.invalidate();
        } else {
            refreshLayoutMetrics();
        }
    }

    private void refreshSystemUi() {
        updateSystemUi(false);
    }

    /**
     * Register observers to all view models
     */
    private void bindObservers() {
        // Each new app list replaces the adapter's contents; null results and a missing adapter
        // are ignored.
        components.appsModel.apps.observe(this, result -> {
            if(contentAdapter != null && result != null) {
                contentAdapter.submitList(result);
            }
        });

        components.appsModel.favorites.observe(this, favorites -> {
            if(favorites != null) {
                contentAdapter.setFavorites(favorites);
            }
        });

        components.overlayModel.overlayVisible().observe(this, aBoolean -> {
            if(aBoolean != null) {
                launcherOverlay.setVisible(aBoolean);
            }
        });

        components.overlayModel.overlayState().observe(this, state -> {
            launcherOverlay.setState(state);
        });

        components.sessionModel.listLocked().observe(this, aBoolean -> {
            if(aBoolean != null) {
                listController.setLocked(aBoolean);
            }
        });

        components.homeModel.settingsHint().observe(this, aBoolean -> {
            if(aBoolean != null) {
                contentAdapter.setSettingsHintVisible(aBoolean);
            }
        });

        ResourceState resState = components.resourceState;
        // A null title hides the toolbar box through animateSearchBar, and a non-null title sets
        // the text and shows it.
        resState.toolbarTitle().observe(this, titleText -> {
            boolean supportsTitle = titleText != null;
            if(supportsTitle) toolbarText.setText(titleText);

            animateSearchBar(supportsTitle);
        });
        // A null value is treated as false, which removes the search view from the layout.
        resState.searchVisible().observe(this, aBoolean ->
                searchView.setVisibility(
                        LauncherUtils.nullToFalse(aBoolean)
                                ? View.VISIBLE :
                                View.GONE));
        resState.backButtonVisible().observe(this, aBoolean -> {
            if(aBoolean == null) return;
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(aBoolean);
                actionBar.setHomeButtonEnabled(aBoolean);
            }
        });
        // Four cases: old and new icon both present means the new image is set and the button
        // hides with a FabIconListener; old icon only means hide; new icon only means show;
        // neither means hide.
        resState.fabIcon().observe(this, drawable -> {
            Drawable res = drawable != null
                    ? drawable.getDrawable()
                    : null;
            boolean hadIcon = fab.getDrawable() != null;

            fab.setImageDrawable(res);
            if (hadIcon) {
                if (res != null) {
                    fab.hide(new FabIconListener(this, resState));
                } else {
                    fab.hide();
                }
            } else if (res != null) {
                fab.show();
            } else {
                fab.hide();
            }
        });

        //Bind to colors model
        components.colorsModel.colors().observe(this, colors -> {
            // Background color tints the toolbar, foreground color goes to its text and both
            // icons, and accent color goes to the search view and the button.
            if(colors != null) {
                KotlinUtil.tintView(colors.getBackgroundColor(), toolbar);
                toolbarText.setTextColor(colors.getForegroundColor());
                DrawableCompat.setTint(navIcon, colors.getForegroundColor());
                DrawableCompat.setTint(overflowIcon, colors.getForegroundColor());

                searchView.setColors(colors.getAccentColor(), colors.getForegroundColor());
                contentAdapter.setColors(colors.getBackgroundColor(), colors.getForegroundColor());
                components.resourceState.tintFab(fab, colors.getAccentColor(), colors.getBackgroundColor());
            }
        });

        components.homeModel.handleEnabled().observe(this, aBoolean -> {
            if(aBoolean != null) {
                listController.setHandleEnabled(aBoolean);
            }
        });

        // Attached after every observer above is registered.
        components.homeModel.attach(this);
        components.iconModel.attach(this);
    }

    /**
     * Each handler in turn gets the result; the first that returns true consumes it, and the
     * location helper sees only what the other two left.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(!destroyed) {
            if(components.widgetsModel.onActivityResult(this, requestCode, resultCode, data)) return;
            if(components.pinModel.onActivityResult(this, requestCode, resultCode, data)) return;
            LocationHelper.INSTANCE.onActivityResult(components, this, requestCode, resultCode, data);
        }
    }

    /**
     * The new insets are always stored, but guidelines move only after the first layout; before
     * that, onGlobalLayout applies the stored values. The insets are returned as given, not
     * consumed.
     */
    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        if(!destroyed && layoutPrefs.applyInsets(insets)) {
            if(layoutReady) updateGuidelines();
        }
        return insets;
    }

    /**
     * Lets the layout extend behind the navigation bar, which is why the bottom inset is tracked
     * in layoutPrefs.
     */
    @Override
    public int getLayoutFlags() {
        return View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
    }

    @Override
    public void onBackPressed() {
        presenter.onBackPressed();
    }

    // Runs once after the first layout pass, when view sizes are known.
    @Override
    public void onGlobalLayout() {
        // Removed on the first call, so the work below happens once per activity instance.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        layoutReady = true;

        if(!destroyed) {
            updateGuidelines();
            components.onboarding.show(this);

            // The decor view may not have a token until the window is attached, so a null token is
            // skipped; onStart tries again.
            IBinder windowToken = getWindowToken();
            if (windowToken != null)
                components.colorsModel.setWindowToken(windowToken);
        }
    }

    /**
     * Vertical and horizontal changes are checked separately, so one call can refresh both the
     * height-based metrics and the width.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if(!destroyed && layoutReady) {
            if ((oldTop != top || oldBottom != bottom))
                refreshLayoutMetrics();

            if ((oldLeft != left || oldRight != right))
                updateScrollbarWidth();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(Intent.ACTION_MAIN.equals(intent.getAction())) {
            // The second argument is true only when the window has focus and the intent lacks
            // FLAG_ACTIVITY_BROUGHT_TO_FRONT; with the flag set, the result is false even if
            // focused.
            presenter.onHomePressed(this, hasFocus && (intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        }
    }

    @Override
    protected void onPause() {
        // A null screen variable is sent before the activity pauses.
        KustomVariableSender.sendScreenVariable(components.context, null);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LocationHelper.INSTANCE.onRequestPermissionsResult(this, components, requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        components.homeController.onResume();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the hide-status-bar key re-applies system UI flags; all other preference changes
        // are ignored here.
        if(key.equals("dralalio.launcher.key.HIDE_STATUS_BAR")) {
            refreshSystemUi();
        }
    }

    @Override protected void onStart() {
        super.onStart();
        // The widget host listens only between onStart and onStop, where onStop stops it again.
        presenter.onStart(this);
        // The placed widget's view is updated while home is shown.
        components.widgetsModel.getHost().startListening();
        IBinder windowToken = getWindowToken();
        if(windowToken != null)
            components.colorsModel.setWindowToken(windowToken);
    }

    @Override protected void onStop() {
        super.onStop();
        presenter.onStop();
        // Pairs with startListening in onStart.
        components.widgetsModel.getHost().stopListening();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Kept for onNewIntent, which treats a home press differently when the window is focused.
        this.hasFocus = hasFocus;
    }

    /**
     * Gets the window token of this Activity.
     *
     * @return the active window token
     */
    public IBinder getWindowToken() {
        // Caches the first non-null token; until the decor view exists and is attached this
        // returns null, and callers check for that.
        if(windowToken == null) {
            View decor = getWindow().peekDecorView();
            if(decor != null) windowToken = decor.getWindowToken();
        }

        return windowToken;
    }

    public void openSettings() {
        // On the first opening only, the settings hint is hidden and a flag is saved, so later
        // openings skip this branch.
        if(!components.prefs.getBoolean("dralalio.launcher.key.SETTINGS_OPENED", false)) {
            components.homeModel.settingsHint().setValue(false);
            components.prefs.edit().putBoolean("dralalio.launcher.key.SETTINGS_OPENED", true).apply();
        }
        components.analytics.logEvent("hsi_open_settings");
        startActivity(new Intent(this, ModernPreferencesActivity.class));
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }

    private void animateSearchBar(boolean supportsTitle) {
        //Hide or show search bar
        if(searchVisible == supportsTitle) return;
        // Showing slides the box down from its own height above into place over 100 ms and makes
        // it visible at once. When the slide ends in state 5, search is marked active, and the
        // searchActive observer then expands the search view.
        searchVisible = supportsTitle;

        if(supportsTitle) {
            TranslateAnimation searchBarAnim = new TranslateAnimation(0, 0, -toolbarBox.getHeight(), 0);
            searchBarAnim.setDuration(100);
            searchBarAnim.setInterpolator(KotlinUtil.INSTANCE.enterInterpolator());
            searchBarAnim.setAnimationListener(new AnimationEndAdapter() {
                @Override public void onAnimationEnd(Animation animation) {
                    if(!destroyed && components.homeController.getState() == 5) {
                        components.homeModel.setSearchActive(true);
                    }
                }
            });
            toolbarBox.startAnimation(searchBarAnim);
            toolbarBox.setVisibility(View.VISIBLE);
        } else {
            // Hiding closes any open options menu and animates only if the box is visible. It
            // slides up by its height over 200 ms, then becomes INVISIBLE, which keeps its space
            // in the layout.
            closeOptionsMenu();
            if(toolbarBox.getVisibility() == View.VISIBLE) {
                TranslateAnimation searchBarAnim = new TranslateAnimation(0, 0, 0, -toolbarBox.getHeight());
                searchBarAnim.setDuration(200);
                toolbarBox.startAnimation(searchBarAnim);
                searchBarAnim.setInterpolator(KotlinUtil.INSTANCE.exitInterpolator());
                searchBarAnim.setAnimationListener(new AnimationEndAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (!destroyed)
                            toolbarBox.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }
    }

    @Override
    public void onEntitlementsChanged(PurchaseModel.Entitlements entitlements) {
        // Any entitlement change re-applies the system UI flags.
        refreshSystemUi();
    }

    public HomeSection getSection() {
        return section;
    }

    /**
     * Set the current Home Section
     *
     * @param section the new section
     */
    public void setSection(HomeSection section) {
        this.section = section;
    }

    public ViewGroup getRootView() {
        return rootView;
    }

    public LauncherListController getListController() {
        return listController;
    }

    /**
     * Called once from onCreate with the resource value.
     */
    private void setAllowRotation(boolean allow){
        if(allow)
        {
            applyOrientation(true, true);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
    }

    /**
     * Only acts when enabled is true; immediate clears the orientation lock at once, otherwise it
     * is cleared after 500 ms.
     */
    private void applyOrientation(boolean immediate, boolean enabled)
    {
        if(enabled)
        {
            if(immediate)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                // The Handler posts to the calling thread's looper, so the orientation is set on
                // that thread.
                new Handler().postDelayed(() -> setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED), 500);
            }
        }
    }

    /**
     * Unknown codes fall to default and do nothing. Only codes 1, 40, 41 and 42 use data, and each
     * checks its type with instanceof, so an object of the wrong type is ignored instead of
     * causing a cast error.
     */
    public void handleAction(int action, Object data) {
        switch(action) {
            case 2:
                openSettings();
                break;

            case 0:
                recyclerView.scrollToPosition(0);
                break;

            case 1:
                if(data instanceof RecyclerView.ViewHolder) {
                    listController.startDrag((RecyclerView.ViewHolder) data);
                }
                break;

            case 3:
                components.sessionModel.requestAccess(this);
                break;

            case 6:
                contentAdapter.refresh();
                break;

            case 7:
                contentAdapter.collapse(false);
                break;

            case 8:
                contentAdapter.reset();
                break;

            case 9:
                DialogUtil.showInfoDialog(components, this);
                break;

            case 10:
                DialogUtil.showTipsDialog(components, this);
                break;

            // Codes 13 and 14 open the same web view activity; the extra picks the page, 1 here
            // and 2 for code 14.
            case 13:
                Intent privacyPolicyIntent = new Intent(this, WebViewActivity.class);
                privacyPolicyIntent.putExtra("dralalio.launcher.INTENT_EXTRA_WEB_VIEW_TYPE", 1);
                startActivity(privacyPolicyIntent);
                break;

            case 14:
                Intent termsIntent = new Intent(this, WebViewActivity.class);
                termsIntent.putExtra("dralalio.launcher.INTENT_EXTRA_WEB_VIEW_TYPE", 2);
                startActivity(termsIntent);
                break;

            case 16:
                components.appsModel.reload(contentAdapter);
                break;

            case 28:
                components.widgetsModel.requestPermission(this);
                break;

            case 18:
                LocationHelper.INSTANCE.requestLocationPermission(this);
                break;

            case 15:
                DialogUtil.showMissingNotificationAccessDialog(components.notificationManager, components, this);
                break;

            case 17:
                components.colorsModel.requestPermission(this);
                break;

            case 26:
                DialogUtil.showNotificationDotsDialog(components.notificationManager, components, this);
                break;

            case 29:
                recyclerView.requestDisallowInterceptTouchEvent(true);
                break;

            case 30:
                recyclerView.requestDisallowInterceptTouchEvent(false);
                break;

            case 31:
                applyOrientation(false, false);
                break;

            case 32:
                applyOrientation(true, false);
                break;

            case 33:
                startActivity(new Intent(this, StreamActivity.class));
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                break;

            case 34:
                startActivity(new Intent(this, PurchaseProActivity.class));
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                break;

            case 35:
                // The dialog layout and its button ids are registered before the dialog is shown.
                SesameFrontend.setIntegrationDialog(
                        components.context,
                        R.layout.dialog_sesame_confirmation,
                        R.id.button_positive,
                        R.id.button_negative);
                SesameFrontend.showIntegrationDialog(this);
                break;

            case 36:
                DialogUtil.showNotificationsBrokenDialog(components.notificationManager, components, this);
                break;

            case 37:
                new ScreenshotTask(components, this, rootView);
                break;

            case 38:
                DialogUtil.showLongPressTutorialDialog(components, this);
                break;

            case 39:
                DialogUtil.showWidgetsChangelogDialog(components, this);
                break;

            case 40:
                if(data instanceof Point) {
                    // The tap is sent only once a window token exists.
                    IBinder token = getWindowToken();
                    if(token != null)
                        components.colorsModel.sendTap(token, (Point) data);
                }
                break;

            case 41:
                if(launcherOverlay != null && data instanceof CharSequence) {
                    launcherOverlay.showText((CharSequence)data);
                }
                break;

            case 42:
                if (data instanceof AppListItem) {
                    components.pinModel.showPinDialog(this, (AppListItem) data);
                }
                break;

            case 43:
                // Runs only if the weather model has a request waiting.
                PendingWeatherRequest pendingWeather =
                        components.weatherModel.getPendingRequest();

                if (pendingWeather != null) {
                    pendingWeather.execute(this, true);
                }
                break;

            // Rebuilds the activity, which runs onDestroy and then onCreate again.
            case 27:
                recreate();
                break;

            default:
                break;
        }
    }

    /**
     * Returns false for unknown commands, so the submit falls back to the normal search;
     * recognised commands show a toast and return true.
     */
    @SuppressLint("ApplySharedPref")
    private boolean handleDebugCommand(String command) {
        // Lower-cases the command and strips all whitespace, so "Swap A Glance" becomes
        // "swapaglance".
        switch(command.toLowerCase().replaceAll("\\s", "")) {
            case "demo":
                components.demoModel.toggle();
                components.homeController.reset();
                break;

            case "infotest":
                components.homeController.setState(13);
                break;

            case "notification":
            case "notifications":
                DialogUtil.showNotificationLogDialog(components, this);
                break;

            case "swapaglance":
                components.homeController.reset();
                components.homeController.getGlanceScreen().swap();
                break;

            case "onboarding":
                components.homeController.setState(-1);
                components.onboarding.reset();
                components.onboarding.show(this);
                break;

            case "ibims1toolbar":
                components.homeController.setState(1);
                components.homeController.getAppsScreen().showToolbar();
                break;

            case "widgetfilled":
            case "widgetdefault":
                components.widgetsModel.toggleFilled();
                components.homeController.reset();
                break;

            case "screenshot":
                // Toggles an extra view on the root: if one is present it is removed, otherwise a
                // new one is inflated whose click starts a ScreenshotTask.
                ViewGroup rootView = this.rootView;
                View existingListener =
                        rootView.findViewById(R.id.screenshot_listener);
                if (existingListener != null) {
                    rootView.removeView(existingListener);
                } else {
                    View screenshotListener = getLayoutInflater()
                            .inflate(R.layout.screenshot_listener, rootView, false);
                    rootView.addView(screenshotListener);
                    screenshotListener.setOnClickListener(
                            v -> new ScreenshotTask(components, this, rootView));
                }
                components.homeController.reset();
                break;

            case "legacyweather":
                components.prefs.edit()
                        .putBoolean("dralalio.launcher.key.WEATHER_ALLOW_LEGACY", true)
                        .apply();
                break;

            case "bundlecharacters":
                // Reads the current value with a default of true; the toast states the state after
                // the toggle.
                boolean groupingPref =
                        components.prefs.getBoolean("dralalio.launcher.key.GROUP_SIMILAR_LETTERS", true);
                Toast.makeText(this, "Character bundling " + (groupingPref ? "disabled" : "enabled"), Toast.LENGTH_SHORT).show();

                // After 2 seconds the inverted value is written with commit, which is synchronous,
                // so it is saved before restartApp is called.
                new Handler().postDelayed(() -> {
                    components.prefs.edit()
                            .putBoolean("dralalio.launcher.key.GROUP_SIMILAR_LETTERS", !groupingPref)
                            .commit();
                    KotlinUtil.INSTANCE.restartApp(this);
                }, 2000);
                break;

            case "dumpusage":
            case "usagedump":
                DialogUtil.showUsageDump(components, this);
                break;

            default: return false;
        }

        // Shown only for recognised commands, since unknown ones have already returned false.
        Toast.makeText(this, "💡", Toast.LENGTH_SHORT).show();
        return true;
    }
}
