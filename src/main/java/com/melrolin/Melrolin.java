/*
 * Runs the app's main screen: a tab pager of podcast, episode and download fragments, with an
 * optional fourth tab, above a player slot that holds either a small or a medium player fragment.
 * onCreate first sorts the launch into a start state from stored preferences and gives up when
 * external storage is unavailable. It then builds the layout, cast controls and pager, and runs
 * start-up flows such as first-launch setup, the changelog, the classic-data import and the terms
 * dialog. Incoming intents, page changes, back presses and cast state all end in expandPlayer or
 * minimizePlayer, which read which fragment sits in the player slot. A media browser connected in
 * onStart supplies the controller that voice searches wait for, and listeners and receivers added
 * in onResume are removed in onPause.
 */
package com.melrolin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;
import timber.log.Timber;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.example.android.common.view.SlidingTabLayout;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.security.ProviderInstaller;
import com.torverel.trumpet.ui.carousel.TrumpetCarouselView;
import com.melrolin.ads.AdsEngine;
import com.melrolin.media.PlaybackService;
import com.melrolin.sponsored.FeaturedPodcastsHelper;
import com.melrolin.subscribe.ActivitySubscribe;
import com.melrolin.trumpet.TrumpetHelper;
import com.melrolin.utils.AutoSearchEngine;
import com.melrolin.utils.Events;

public class Melrolin extends AppCompatActivity
{
  /**
   * Read only in onCreate: the changelog opens on an UPGRADE start only while this is true, and it
   * holds Java's default false until something assigns it.
   */
  static boolean SHOW_CHANGELOG_ON_UPGRADE;

  // Switch to one of the tabs and expand the player
  public static final String ACTION_SHOW_PLAYER = "a";
  /**
   * Like ACTION_SHOW_PLAYER but also moves to the downloads tab, and it does not record that the
   * user wants the player kept expanded.
   */
  public static final String ACTION_SHOW_PLAYER_AND_DOWNLOADS = "b";
  /**
   * This action and the next minimize the player before changing tab; handleIntent compares each
   * action with equals.
   */
  public static final String ACTION_SHOW_DOWNLOADS = "c";
  public static final String ACTION_SHOW_EPISODES = "d";

  /**
   * Reloaded from Preferences on every setupViewpager run; if either this or
   * mStreamsPlaylistEnabled is true a fourth tab appears, and this one also picks that tab's
   * title.
   */
  private boolean mClassicMode;
  private boolean mStreamsPlaylistEnabled;

  /**
   * App-wide default preferences, assigned in onCreate before checkStartupState, which reads and
   * writes install_time here; onStop stores the current tab under currenttab.
   */
  private SharedPreferences mSharedPrefs;
  private PagerAdapter mPagerAdapter;
  private ViewPager mViewPager;
  private SlidingTabLayout mSlidingTabLayout;
  private boolean mShowLargeTabs;

  private CharSequence mTitle;
    /**
     * Looked up only when the title strip is chosen, so it stays null until then and the large-tab
     * branch hides it only if it was found earlier.
     */
    private PagerTitleStrip mPagerTitleStrip;

  // States the app can start in
  enum STARTSTATE
  {
    /**
     * checkStartupState returns exactly one of these; onCreate finishes on NO_EXT_STORAGE and
     * picks its start-up flow from the rest.
     */
    NORMAL, UPGRADE, FIRSTLAUNCH, NO_EXT_STORAGE, UPGRADE_CLASSIC
  }

  /**
   * Set by ACTION_SHOW_PLAYER or userWantsPlayerExpanded and read on each page change to decide
   * whether the player stays expanded.
   */
  private boolean mUserWantsPlayerExpanded;
  private View mAdBannerContainer;
  private SessionManager mCastSessionManager;
  private CastStateListener castStateListener;
  /**
   * Created in onCreate, added to the session manager in onResume and removed in onPause, so
   * session events reach it only while the activity is resumed.
   */
  private CastSessionManagerListener castSessionManagerListener;
  private MediaRouteButton mMediaRouteButton;
  /**
   * Shown while a cast session is started or resumed and hidden when any session ends.
   */
  private LinearLayout mMini;
  private CastSession mCastSession;
  private CastContext mCastContext;

  // Shows messages from within the app to the user
  private final BroadcastReceiver mNotificationReceiver = new BroadcastReceiver()
  {
    // The receiver is registered with LocalBroadcastManager in onCreate for melrolin.notification
    // broadcasts and unregistered in onDestroy.
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Intents with a null or empty text extra are ignored, so they neither clear nor reveal the
      // view; once shown, the message stays visible.
      if(!TextUtils.isEmpty(intent.getStringExtra(Intent.EXTRA_TEXT)))
      {
        TextView tv = findViewById(R.id.notificationmsg);
        tv.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
        tv.setVisibility(View.VISIBLE);
      }
    }
  };

    /**
     * Refreshed from Preferences in every onResume, so it is false until the first resume.
     */
    private boolean mAlwaysShowPlayerInPlaylist = false;

  /**
   * onPreExecute on the main thread shows an indeterminate, non-cancelable progress dialog.
   * doInBackground runs the import, and each progress string goes through publishProgress to
   * onProgressUpdate. onPostExecute closes the dialog and starts a refresh whether or not the
   * import failed.
   */
  private class ImportDataFromV1 extends AsyncTask<Void, String, Void>
  {
    private Bridge importer;
    private ProgressDialog pd;
    private Exception exception;

    @Override
    protected void onPreExecute()
    {
      pd = ProgressDialog.show(Melrolin.this, getString(R.string.importing_data_from_other_versions), null, true, false);
      // The importer is built on the main thread before doInBackground starts, so the background
      // thread only uses it.
      importer = new Bridge(Melrolin.this);
    }

    @Override
    protected Void doInBackground(Void... params)
    {
      try
      {
        importer.importFromClassic(new AbstractBridge.ImportCallback()
        {
          @Override
          public void progress(String progress)
          {
            publishProgress(progress);
          }
        });
      }
      catch(Exception e)
      {
        e.printStackTrace();
        // The error is kept rather than shown here because doInBackground runs off the main
        // thread; onPostExecute reports it with a toast.
        exception = e;
      }
      return null;
    }

    @Override
    protected void onProgressUpdate(String... progress)
    {
      // Each publishProgress call passes one string, so only the first element is used.
      pd.setMessage(progress[0]);
    }

    @Override
    protected void onPostExecute(Void result)
    {
      try
      {
        // A failure to dismiss is logged and swallowed so the error toast and the refresh still
        // run.
        pd.dismiss();
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      if(exception != null)
        Toast.makeText(Melrolin.this, R.string.error_unknown, Toast.LENGTH_LONG).show();
      // The refresh starts after both a successful and a failed import.
      Intent intent = new Intent(Melrolin.this, RefreshIntentService.class);
      startService(intent);
    }
  }

  /**
   * Only the started, resumed and ended callbacks act; each one updates mCastSession and the mini
   * container, then calls invalidateOptionsMenu so the options menu is rebuilt.
   */
  private class CastSessionManagerListener implements SessionManagerListener<CastSession>
  {

    @Override
    public void onSessionStarting(CastSession session)
    {

    }

    @Override
    public void onSessionStarted(CastSession session, String sessionId)
    {
      mCastSession = session;
      mMini.setVisibility(View.VISIBLE);
      invalidateOptionsMenu();
    }

    @Override
    public void onSessionStartFailed(CastSession session, int i)
    {

    }

    @Override
    public void onSessionEnding(CastSession session)
    {

    }

    @Override
    public void onSessionEnded(CastSession session, int error)
    {
      // The stored session is cleared only if it is the one ending, so an end event for another
      // session keeps the current reference; the mini container is hidden either way.
      if(session == mCastSession)
      {
        mCastSession = null;
      }
      mMini.setVisibility(View.GONE);
      invalidateOptionsMenu();
    }

    @Override
    public void onSessionResuming(CastSession session, String s)
    {

    }

    @Override
    public void onSessionResumed(CastSession session, boolean wasSuspended)
    {
      mCastSession = session;
      mMini.setVisibility(View.VISIBLE);
      invalidateOptionsMenu();
    }

    @Override
    public void onSessionResumeFailed(CastSession session, int i)
    {

    }

    @Override
    public void onSessionSuspended(CastSession session, int i)
    {

    }
  }

  /**
   * Positions 0 to 2 always exist, and position 3 exists only when getCount returns 4.
   */
  private class PagerAdapter extends FragmentPagerAdapter
  {
    public PagerAdapter(FragmentManager fm)
    {
      super(fm);
    }

    @Override
    public Fragment getItem(int position)
    {
      switch(position)
      {
        case 0:
          // FragmentPagerAdapter calls getItem only for positions that have no fragment yet, so
          // each fragment is built once by class name and then reused.
          return Fragment.instantiate(getApplicationContext(), FragmentChannels.class.getName());
        case 1:
          return Fragment.instantiate(getApplicationContext(), FragmentEpisodes.class.getName());
        case 2:
          return Fragment.instantiate(getApplicationContext(), FragmentDownloads.class.getName());
        case 3:
          return Fragment.instantiate(getApplicationContext(), FragmentSecondPlaylist.class.getName());
      }
      // getCount keeps positions within 0 to 3, so null is returned only for a position outside
      // that range.
      return null;
    }

    @Override
    public int getCount()
    {
      // Example: classic mode off and streams playlist on gives 3 + 1 = 4 tabs; both off gives 3.
      return 3 + ((mClassicMode || mStreamsPlaylistEnabled) ? 1 : 0);
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
      switch(position)
      {
        case 0:
          return getString(R.string.tab_PODCASTS);
        case 1:
          return getString(R.string.tab_EPISODES);
        case 2:
          return getString(R.string.tab_DOWNLOADS);
        case 3:
          // The fourth tab is titled playlist in classic mode and streams otherwise.
          return getString(mClassicMode ? R.string.tab_PLAYLIST : R.string.tab_STREAMS);
      }
      return null;
    }
  }

  /**
   * The checks run in a fixed order: storage, classic data without EULA, no EULA, then version.
   * The first match wins and may write preferences, so mSharedPrefs must already be set.
   */
  private STARTSTATE checkStartupState()
  {
    STARTSTATE ss;

    final SharedPreferences activityPrefs = getPreferences(Activity.MODE_PRIVATE);

    final boolean versionPreviouslySet = activityPrefs.contains("version");
    final boolean eulaAccepted = activityPrefs.contains("eula");

    // Both the app's external files directory and the download directory must exist, or nothing
    // else is checked.
    if(getExternalFilesDir(null) == null || App.getInstance().getDownloadDir() == null)
    {
      ss = STARTSTATE.NO_EXT_STORAGE;
    }
    else if(!eulaAccepted && AbstractBridge.getClassicVersionDatabaseFile(this).exists())
    {
      // A classic database with no EULA record counts as a classic upgrade; install_time is copied
      // from istime, falling back to now.
      ss = STARTSTATE.UPGRADE_CLASSIC;
        // Set install time to when the first version of melrolin was first installed
        mSharedPrefs.edit().putLong("install_time", (mSharedPrefs.getLong("istime", System.currentTimeMillis()))).apply();
      // The EULA flag is stored but the version is not, so the next launch compares VERSION_CODE
      // against the default 0.
      activityPrefs.edit().putBoolean("eula", true).apply();
    }
    else if(!eulaAccepted)
    { // first launch
      // The EULA flag is not written here; onCreate stores it later through onActivityResult(234,
      // 2184, null).
      ss = STARTSTATE.FIRSTLAUNCH;
        activityPrefs.edit().putInt("version", App.VERSION_CODE).apply();
        mSharedPrefs.edit().putLong("install_time", System.currentTimeMillis()).apply();
    }
    else if(activityPrefs.getInt("version", 0) < App.VERSION_CODE)
    {
      // Example: stored version 5 with VERSION_CODE 6 gives UPGRADE and saves 6; equal values fall
      // through to NORMAL.
      ss = STARTSTATE.UPGRADE;
      activityPrefs.edit().putInt("version", App.VERSION_CODE).apply();
    }
    else
    {
      ss = STARTSTATE.NORMAL;
    }
      // Fills install_time for paths that did not write it, such as UPGRADE, NORMAL and
      // NO_EXT_STORAGE starts on installs that lack the key.
      if (!mSharedPrefs.contains("install_time"))
      {
          mSharedPrefs.edit().putLong("install_time", System.currentTimeMillis()).apply();
      }

      return ss;
  }

  /**
   * Shown on every launch until accepted; onCreate calls it only when ads cannot be shown.
   */
  private void displayTOS()
  {
    if(getPreferences(MODE_PRIVATE).contains("tos-accepted"))
    {
      return;
    }

    TextView tv = new TextView(Melrolin.this);
    // The message is formatted with both URLs and parsed as HTML, and LinkMovementMethod makes the
    // links tappable.
    tv.setText(Html.fromHtml(getString(R.string.dialog_terms_of_service_privacy_policy_message,
        getString(R.string.terms_of_service_url), getString(R.string.privacy_policy_url))));
    tv.setMovementMethod(LinkMovementMethod.getInstance());
    tv.setPadding(50, 50, 50, 50);
    tv.setClickable(true);

    // Backing out of the dialog closes the activity, while accepting stores tos-accepted so the
    // early return skips the dialog next time.
    new AlertDialog.Builder(Melrolin.this)
      .setTitle(R.string.dialog_terms_of_service_privacy_policy_title)
      .setView(tv)
      .setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          finish();
        }
      })
      .setPositiveButton(getString(R.string.accept).toUpperCase(), new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          getPreferences(Context.MODE_PRIVATE).edit().putBoolean("tos-accepted", true).apply();
        }
      })
      .show();
  }

  /**
   * Does nothing if the medium player is already in the slot, so repeated calls do not rebuild it.
   */
  private void expandPlayer()
  {
    if(!isPlayerExpanded())
    {
      Fragment id = Fragment.instantiate(Melrolin.this, FragmentPlayerMedium.class.getName());
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
      ft.replace(R.id.fragment1, id);
      // commitAllowingStateLoss lets this run after the state is saved, for example from
      // onNewIntent, but the swap may then be lost if the activity is restored.
      ft.commitAllowingStateLoss();
    }
  }

  private void handleIntent(Intent intent)
  {
    // Intents with no action, and actions that match no branch, are ignored.
    if(intent == null || intent.getAction() == null)
    {
      return;
    }

    if(intent.getAction().equals(ACTION_SHOW_PLAYER))
    {
      // Only this action records the wish, so later page changes keep the player expanded.
      mUserWantsPlayerExpanded = true;
      expandPlayer();
    }
    else if(intent.getAction().equals(ACTION_SHOW_PLAYER_AND_DOWNLOADS))
    {
      expandPlayer();
      // Downloads is at index 2 in every mode.
      mViewPager.setCurrentItem(2);
    }
    else if(intent.getAction().equals(ACTION_SHOW_DOWNLOADS))
    {
      minimizePlayer();
      mViewPager.setCurrentItem(2);
    }
    else if(intent.getAction().equals(ACTION_SHOW_EPISODES))
    {
      minimizePlayer();
      mViewPager.setCurrentItem(1); // episodes
    }
    else if(intent.getAction().equals("ACTION_SHOW_FEATURED_PODCASTS"))
    {
      FeaturedPodcastsHelper.showFeaturedPodcasts(this);
    }
    else if(intent.getAction().equals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH))
    {
      // Until the controller is connected, onConnected hands the search on.
      mPendingSearch = intent;
      // When the controller already exists the search runs at once.
      if(mediacontroller != null) playPendingSearch();
    }
  }

  private void playPendingSearch()
  {
    // Requires a non-null controller and pending intent; clearing the intent afterwards stops a
    // later onConnected from replaying it.
    new AutoSearchEngine(getApplicationContext(), mediacontroller).checkSearch(mPendingSearch);
    mPendingSearch = null;
  }

  private void importDataFromOtherApp()
  {
    // An AsyncTask runs only once, so each import needs a new instance.
    new Melrolin.ImportDataFromV1().execute();
  }

  private boolean isPlayerExpanded()
  {
    // Expansion is not stored anywhere; it is read from the fragment in the slot, and an empty
    // slot counts as minimized.
    Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment1);
    return (f instanceof FragmentPlayerMedium);
  }

  /**
   * Does nothing unless the medium player is showing, and it commits the same way as expandPlayer.
   */
  private void minimizePlayer()
  {
    if(isPlayerExpanded())
    {
      Fragment id = Fragment.instantiate(Melrolin.this, FragmentPlayerSmall.class.getName());
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
      ft.replace(R.id.fragment1, id);
      ft.commitAllowingStateLoss();
    }
  }

  private void promoOpenSearchNewUser()
  {
    Timber.d("promoOpenSearchNewUser");
    startActivity(new Intent(this, ActivitySubscribe.class));
  }

  private void setupViewpager()
  {
    // Runs from onCreate and again on each PlaylistsAndTabsSettingChanged event, reloading all
    // three preferences and building a new adapter each time.
    mClassicMode = Preferences.getClassicMode(getApplicationContext());
      mStreamsPlaylistEnabled = Preferences.playlistStreamsEnabled(this);
    mShowLargeTabs = Preferences.showNavigationTabs(getApplicationContext());
    Timber.d("setupViewpager: mClassicMode? " + mClassicMode + ", mStreamsPlaylistEnabled? " + mStreamsPlaylistEnabled
            + ", mShowLargeTabs? " + mShowLargeTabs, new Object[0]);

    // The new adapter's getCount picks up a changed fourth-tab setting.
    mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
    mViewPager = findViewById(R.id.pager);
    mViewPager.setAdapter(mPagerAdapter);
    mViewPager.setPageMarginDrawable(null);
    mViewPager.setPageMargin(10);
    ViewPager.SimpleOnPageChangeListener viewPagerChangeListener = new ViewPager.SimpleOnPageChangeListener()
    {
      @Override
      public void onPageSelected(int position)
      {
        // A connected cast session always leads to the minimize branch below.
        boolean connected = CommonMethods.isCastConnected(mCastContext);

          // In non-classic mode positions 2 and 3 both count; in classic mode only position 3
          // does.
          boolean streamsTabSelected =
                  (!mClassicMode && position >= 2) || (mClassicMode && position >= 3);

        // Example: user has not asked for expansion, always-show is on, position 3, no cast gives
        // expand; the same settings on position 0 give minimize.
        if((mUserWantsPlayerExpanded && !connected) || (mAlwaysShowPlayerInPlaylist && streamsTabSelected
                && !connected))
        {
          expandPlayer();
        }
        else if(!mUserWantsPlayerExpanded || connected)
        {
          minimizePlayer();
        }
      }
    };
    // The same listener goes to the sliding tabs below, so both report page changes through one
    // rule.
    mViewPager.setOnPageChangeListener(viewPagerChangeListener);

    // Show either the large sliding tabs or the pager title strip
    if(mShowLargeTabs)
    {
      // Each bar is looked up only when chosen, so the other one is hidden only if an earlier run
      // found it.
      mSlidingTabLayout = findViewById(R.id.slidingtablayout);
      mSlidingTabLayout.setVisibility(View.VISIBLE);
        mSlidingTabLayout.setDistributeEvenly(true);
      mSlidingTabLayout.setViewPager(mViewPager);
      mSlidingTabLayout.setOnPageChangeListener(viewPagerChangeListener);
      // Indicator colours follow tab position.
      mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer()
      {
        @Override
        public int getIndicatorColor(int position)
        {
          switch(position)
          {
            case 0:
              return getResources().getColor(android.R.color.holo_red_dark);
            case 1:
              return getResources().getColor(android.R.color.holo_green_dark);
            case 2:
              return getResources().getColor(android.R.color.holo_blue_dark);
            case 3:
              return getResources().getColor(android.R.color.holo_orange_dark);
          }
          // Positions past 3 get white.
          return Color.WHITE;
        }
      });
        if (mPagerTitleStrip != null)
        {
            mPagerTitleStrip.setVisibility(View.GONE);
        }
    }
    else
    {
        mPagerTitleStrip = findViewById(R.id.pagertitlestrip);
        mPagerTitleStrip.setVisibility(View.VISIBLE);
      if(mSlidingTabLayout != null)
      {
        mSlidingTabLayout.setVisibility(View.GONE);
      }
    }

    // Restores the tab saved in onStop, defaulting to 0; ViewPager clamps an index past the
    // current tab count to the last tab.
    mViewPager.setCurrentItem(mSharedPrefs.getInt("currenttab", 0));
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    // The cast context may consume volume keys first, and if it does the event is not passed on.
    return mCastContext.onDispatchVolumeKeyEventBeforeJellyBean(event) || super.dispatchKeyEvent(event);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request 234 finishes the activity on result 0, which is Activity.RESULT_CANCELED, or 2457;
    // on 2184 it stores the EULA flag and starts the import. Other codes are ignored. onCreate
    // also calls this directly on first launch.
    switch(requestCode)
    {
      case 234:
        switch(resultCode)
        {
          case 0:
          case 2457:
            finish();
            break;
          case 2184:
            // Mark the EULA as accepted
            this.getPreferences(MODE_PRIVATE).edit().putBoolean("eula", true).apply();
            importDataFromOtherApp();
            break;
        }
        break;
    }
  }

  @Override
  public void onBackPressed()
  {
    // A first back press only collapses the player; a second one leaves.
    if(isPlayerExpanded())
    {
      minimizePlayer();
    }
    else
    {
      super.onBackPressed();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Lets onEventMainThread receive tab-setting changes; onDestroy unregisters it.
    EventBus.getDefault().register(this);

    // Set first because dispatchKeyEvent, the page listener and the cast setup all use it.
    mCastContext = CastContext.getSharedInstance(this);

    // Built here but connected only in onStart and disconnected in onStop.
    mMediaBrowser = new MediaBrowserCompat(this,
            new ComponentName(this, PlaybackService.class),
            new MediaBrowserCompat.ConnectionCallback()
            {
              @Override
              public void onConnected()
              {
                // Builds the controller from the session token and attaches it to the activity,
                // then runs any search that arrived before connection.
                MediaSessionCompat.Token token = mMediaBrowser.getSessionToken();
                try
                {
                  mediacontroller = new MediaControllerCompat(getApplicationContext(), token);
                  MediaControllerCompat.setMediaController(Melrolin.this, mediacontroller);
                  if(mPendingSearch != null) playPendingSearch();
                }
                catch(RemoteException e)
                {
                  e.printStackTrace();
                }
              }
            },
            null);

    // Update the security provider
    ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener()
    {
      // Both outcomes are ignored, so start-up neither waits for nor depends on the provider
      // install.
      @Override
      public void onProviderInstalled()
      {
      }

      @Override
      public void onProviderInstallFailed(int errorCode, Intent recoveryIntent)
      {
      }
    });

    if(Preferences.getRequireWifiAlways(getApplicationContext()))
    {
      Toast.makeText(this, R.string.toast_wifi_only_mode, Toast.LENGTH_SHORT).show();
    }

    // Shared preferences for the entire app
    mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

    // mSharedPrefs must be assigned before this call, since checkStartupState reads and writes it.
    mStartState = checkStartupState();
    if(mStartState == STARTSTATE.NO_EXT_STORAGE)
    {
      // Returns before the layout is set, so none of the view setup below runs.
      Toast.makeText(this, R.string.cannot_start_without_extstorage, Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    // Listen for messages from within the app that have info for the user
    LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver, new IntentFilter("melrolin.notification"));

    // Every findViewById below and setupViewpager need this layout.
    setContentView(R.layout.activity_melrolin);

    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

    mAdBannerContainer = findViewById(R.id.banner_container);

    if (TrumpetHelper.showTrumpetCarouselOnHomeScreen()) {
      findViewById(R.id.trumpet_carousel_container).setVisibility(View.VISIBLE);
      TrumpetHelper.setupHomeScreenCarousel((TrumpetCarouselView) findViewById(R.id.trumpet_carousel));
    }

        // Only created here; onResume registers the listeners.
        castSessionManagerListener = new CastSessionManagerListener();
        mCastSessionManager = mCastContext.getSessionManager();

        mMediaRouteButton = findViewById(R.id.media_route_button);
        CastButtonFactory.setUpMediaRouteButton(this, mMediaRouteButton);
        castStateListener = new CastStateListener() {
            @Override
            public void onCastStateChanged(int newState) {
                // 1: no cast devices available
                if (newState == 1)
                    mMediaRouteButton.setVisibility(View.GONE);
                else mMediaRouteButton.setVisibility(View.VISIBLE);
            }
        };
        // The mini container is shown and hidden by the session listener.
        mMini = findViewById(R.id.minicontainer);

    // Each create starts the slot with the small player.
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    ft.replace(R.id.fragment1, Fragment.instantiate(Melrolin.this, FragmentPlayerSmall.class.getName()));
    ft.commit();

    // Must run before handleIntent, which may change the pager's current tab.
    setupViewpager();

    // startup everything

    if(mStartState == STARTSTATE.FIRSTLAUNCH)
    {
      // First launch reuses the accept branch of onActivityResult, which stores the EULA flag and
      // starts the import.
      onActivityResult(234, 2184, null);

      Timber.d("first launch");

      promoOpenSearchNewUser();
    }
    else if(mStartState == STARTSTATE.UPGRADE && SHOW_CHANGELOG_ON_UPGRADE)
    {
      // ActivityHtml receives the page to show through the filename extra.
      Intent i = new Intent(this, ActivityHtml.class);
      i.putExtra("filename", "changelog.html");
      startActivity(i);
    }

    // On a classic upgrade the launch intent is not handled; the info dialog is shown and the
    // import starts.
    if(mStartState == STARTSTATE.UPGRADE_CLASSIC)
    {
      new AlertDialog.Builder(this)
        .setTitle(R.string.dialog_downloads_playback_title)
        .setPositiveButton(android.R.string.ok, null)
        .setMessage(R.string.dialog_downloads_playback_message)
        .show();
      importDataFromOtherApp();
    }
    else
    {
      handleIntent(getIntent());
    }

    // A null state means a fresh start rather than a recreation, so maintenance is not restarted
    // on recreation.
    if(savedInstanceState == null)
    {
      Intent serviceIntent = new Intent(this, ServiceMaintenance.class);
      startService(serviceIntent);
    }
    if(savedInstanceState == null && Preferences.getRefreshOnLaunch(getApplicationContext()))
    {
      // Unique work named refresh with KEEP drops this request while one is already queued or
      // running.
      WorkManager.getInstance()
        .beginUniqueWork("refresh", ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(RefreshWorker.class))
        .enqueue();
    }

      // The terms dialog appears only on the branch where ads are not shown.
      if (AdsEngine.canShowAds(this))
    {
      mAdBannerContainer.setVisibility(View.VISIBLE);
      AdsEngine.initializeAds();
    }
    else
    {
      // hide the ad view
      mAdBannerContainer.setVisibility(View.GONE);

        displayTOS();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.options, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Pairs with the EventBus and local receiver registrations in onCreate.
    EventBus.getDefault().unregister(this);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);
  }

  public void onEventMainThread(Events.PlaylistsAndTabsSettingChanged e)
  {
    // EventBus delivers this on the main thread, so the pager can be rebuilt directly.
    Timber.d("onEventMainThread PlaylistsAndTabsSettingChanged");
    setupViewpager();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // From Lollipop on, keys go straight to the superclass; before that, media button events are
    // first forwarded to the controller.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      return super.onKeyDown(keyCode, event);
    }
    mediacontroller.dispatchMediaButtonEvent(event);
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    // The new intent is handled here.
    super.onNewIntent(intent);

    handleIntent(intent);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Each item launches a screen or a refresh, then the superclass result is returned.
    switch(item.getItemId())
    {
      case R.id.menuitem_subscribe:
        startActivity(new Intent(this, ActivitySubscribe.class));
        break;
      case R.id.menuitem_refresh:
        Intent serviceIntent = new Intent(this, RefreshIntentService.class);
        startService(serviceIntent);
        break;
      case R.id.menuitem_settings:
        startActivity(new Intent(Melrolin.this, Preferences.class));
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Undoes everything onResume registers, keeping the pair balanced.
    unregisterReceiver(mCarmodeReceiver);
    mCastContext.removeCastStateListener(castStateListener);
        mCastContext.getSessionManager().removeSessionManagerListener(castSessionManagerListener, CastSession.class);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Listeners are added again on every resume.
    mCastContext.addCastStateListener(castStateListener);
        mCastContext.getSessionManager().addSessionManagerListener(castSessionManagerListener, CastSession.class);
        // Picks up a session that was already running before the listener was added.
        if (mCastSession == null)
        {
            mCastSession = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
        }

    // Schedule the automatic tasks
    Automatics.schedule(getApplicationContext());

    // The car-mode receiver is active only between onResume and onPause.
    registerReceiver(mCarmodeReceiver, new IntentFilter(UiModeManager.ACTION_ENTER_CAR_MODE));

    // Read again on every resume, so a change made in settings applies on return.
    mAlwaysShowPlayerInPlaylist = Preferences.alwaysShowPlayerInPlaylist(getApplicationContext());

    // Volume keys control the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // Connection lasts from onStart to onStop; onConnected then builds the controller.
    mMediaBrowser.connect();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // The tab is saved before disconnecting so setupViewpager can restore it.
    mSharedPrefs.edit().putInt("currenttab", mViewPager.getCurrentItem()).apply();
    mMediaBrowser.disconnect();
  }

  /**
   * Action bar tab callbacks; only selection acts, mirroring the tab position into the pager.
   */
  public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
  {
  }

  /**
   * Tab and pager positions are the same index.
   */
  public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
  {
    mViewPager.setCurrentItem(tab.getPosition());
  }

  public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
  {
  }

  /**
   * Lets other code set the flag the page listener reads; it does not expand or collapse the
   * player itself.
   */
  public void userWantsPlayerExpanded(boolean mUserWantsPlayerExpanded)
  {
    this.mUserWantsPlayerExpanded = mUserWantsPlayerExpanded;
  }

  /**
   * Set once in onCreate by checkStartupState.
   */
  private STARTSTATE mStartState;

  // Media browser stuff
  private MediaBrowserCompat mMediaBrowser;
  /**
   * Null until the media browser's first onConnected.
   */
  private MediaControllerCompat mediacontroller;
  /**
   * Holds a search intent until the controller exists; playPendingSearch clears it.
   */
  private Intent mPendingSearch;

  // Open the fullscreen player when car mode is entered
  private final BroadcastReceiver mCarmodeReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Setting RESULT_CANCELED on the ordered car-mode broadcast stops the system from launching
      // its car home screen, leaving the fullscreen player in front.
      setResultCode(Activity.RESULT_CANCELED);
      Melrolin.this.startActivity(new Intent(Melrolin.this,
        ActivityFullscreen.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
  };
}
