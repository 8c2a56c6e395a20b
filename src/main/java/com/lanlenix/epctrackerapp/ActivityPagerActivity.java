/*
 * Shows one activity or one incidence as a set of swipeable fragment pages, with the item's
 * content Uri taken from the launching intent. onCreate checks the stored login flag and reads
 * fragment class names and titles from a bundle in the intent extras. It builds a PagerAdapter
 * from them, either with new fragments or by reattaching fragments kept in the saved state.
 * onResume reads the item type, tints the tab strip and status bar, and clears matching
 * notifications. It also registers three receivers, which onPause unregisters; they react to chat
 * messages, updates and deletions of the room on screen. mCurrentPage is shared by the page
 * listener, the saved state and the receivers, which reach neighbouring fragments by offsets from
 * it.
 */
package com.lanlenix.epctrackerapp;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.lanlenix.epctrackerapp.fragment.IPagerFragment;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBIncidence;
import com.lanlenix.epctrackerapp.utils.Activities;
import com.lanlenix.epctrackerapp.utils.DocumentUtils;
import com.lanlenix.epctrackerapp.utils.EPCTrackerNotificationManager;
import com.lanlenix.epctrackerapp.utils.FragmentUtils;
import com.lanlenix.epctrackerapp.utils.Incidences;
import com.lanlenix.epctrackerapp.utils.MenuType;
import com.lanlenix.epctrackerapp.utils.OpenFileReceiver;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;
import com.lanlenix.epctrackerapp.widgets.OptionalSwipableViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Single-item screen whose pages come from the intent. The caller must supply the item Uri under
 * vnd.android.cursor.item, the item type, the pager bundle and a start page index.
 */
public class ActivityPagerActivity extends FragmentActivity {

  private static final String TAG = "ActivityPagerActivity";

  /**
   * Opaque ARGB pairs: each tab colour goes on the PagerTabStrip and its status colour on the
   * window status bar. There is one pair for an activity, one for an activity that
   * FragmentUtils.isSolvingActivity reports, and one for an incidence.
   */
  private static final int ACTIVITY_TAB_COLOR = 0xFF009EE0;
  private static final int ACTIVITY_STATUS_TAB_COLOR = 0xFF007DC0;
  private static final int RES_ACTIVITY_TAB_COLOR = 0xFF336699;
  private static final int RES_ACTIVITY_STATUS_TAB_COLOR = 0xFF124578;
  private static final int INCIDENCE_TAB_COLOR = 0xFFFF0000;
  private static final int INCIDENCE_STATUS_TAB_COLOR = 0xFFDD0000;

  /**
   * Fragments in pager order, filled by initialisePaging next to the adapter's own list.
   * mPagerNames holds fragment class names and mPagerTitles the tab titles at matching indexes.
   */
  ArrayList<Fragment> mFragments;
  ArrayList<String> mPagerNames;
  ArrayList<String> mPagerTitles;
  /**
   * Both fields hold the same Uri, set in onCreate; its last path segment is the local row id,
   * which the lifecycle methods and receivers parse as a long.
   */
  Uri mActivityId;
  Uri mIncidenceId;
  OptionalSwipableViewPager mVp;
  PagerAdapter mPagerAdapter;
  /**
   * Set in onResume from the item type extra; stays null when that extra is absent, a case the Up
   * button handles by opening the NOVEDADES menu.
   */
  QueuedMessage.RoomType mItemType;
  Window mWindow;
  /**
   * Created once and reused; onResume registers each receiver and onPause unregisters it, so every
   * register has a matching unregister.
   */
  ChatBroadcastReceiver mChatReceiver = new ChatBroadcastReceiver();
  DeleteActivityBroadcastReceiver mDeleteReceiver = new DeleteActivityBroadcastReceiver();
  UpdateActivityBroadcastReceiver mUpdateReceiver = new UpdateActivityBroadcastReceiver();
  /**
   * Index of the page on screen, also read as an index into SelectFragment. The page listener
   * updates it, onSaveInstanceState and onRestoreInstanceState carry it across recreation, and the
   * receivers use it to find neighbouring fragments.
   */
  int mCurrentPage = 0;

  /**
   * Record which dialog mAlertDialog holds. onSaveInstanceState stores each flag only while the
   * dialog is still showing, so a dismissed dialog is not rebuilt.
   */
  private boolean mShowingActivityNotFoundDialog;
  private boolean mShowingIncidentNotFoundDialog;
  private boolean mShowingDeletedEntityDialog;
  /**
   * Only one dialog reference is kept; creating another dialog replaces it.
   */
  private AlertDialog mAlertDialog;

  /**
   * Title, message and room type of the deleted-entity dialog, kept so the same dialog can be
   * rebuilt after recreation.
   */
  private String mTempDialogTitle;
  private String mTempDialogMessage;

  private QueuedMessage.RoomType mTempDialogRoomType;

  /**
   * Open-file receiver whose getViendo answers true only while mCurrentPage equals the DOCUMENTS
   * ordinal, which is 3.
   */
  private OpenFileReceiver openFile = new OpenFileReceiver(this) {
    @Override
    public boolean getViendo() {
      return mCurrentPage == SelectFragment.DOCUMENTS.ordinal();
    }
  };

  @Override
  public void onStart() {

    // Registered here and unregistered in onStop, so it only receives while the screen is started.
    registerReceiver(openFile, OpenFileReceiver.FILTRO_OPENFILE_RECEIVER);
    super.onStart();
  }

  @Override
  public void onStop() {
    unregisterReceiver(openFile);

    // Marks the item read on leaving the screen; when mItemType was never set, neither branch
    // runs. Parsing throws NumberFormatException if the Uri's last segment is not numeric.
    if (mItemType == QueuedMessage.RoomType.ACTIVITY) {
      // Ponerlo siempre a leido

      Activities.checkIfRead(this, Long.parseLong(mActivityId.getLastPathSegment()));
      // Removing notification
      EPCTrackerNotificationManager.generateNotificationForActivity(this, false);

    } else if (mItemType == QueuedMessage.RoomType.INCIDENCE) {

      Incidences.checkIfRead(this, Long.parseLong(mIncidenceId.getLastPathSegment()));
      // Removing notification
      EPCTrackerNotificationManager.generateNotificationForIncidence(this, false);
    }
    super.onStop();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Check your login
    SharedPreferences prefs = this.getSharedPreferences(
        getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
    // The flag defaults to false, so a missing preference counts as logged out and the screen
    // closes with a toast.
    final boolean isLoged = prefs.getBoolean(getString(R.string.logged), false);

    if (!isLoged) {
      Toast.makeText(this, getString(R.string.no_login_message),
          Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    mWindow = getWindow();
    mFragments = new ArrayList<>();
    // Without extras there is no Uri or page list to show. Because finish is called inside
    // onCreate, Android goes straight to onDestroy and skips onStart, onResume and onStop, so no
    // receiver is registered.
    if (getIntent().getExtras() == null) {
      finish();
      return;
    }
    Bundle extras = getIntent().getExtras();

    // A notification extra of -1 marks a launch that must restart itself. The intent is copied and
    // the marker set to 1, so the copy does not loop, e.g. -1 becomes 1 and the second onCreate
    // continues normally. The copy is then started as a new instance while this one finishes.
    Integer notification = (Integer) extras.get(getString(R.string.notification));
    if (notification != null && notification == -1) {
      Intent push = new Intent(getIntent());
      push.putExtra(getString(R.string.notification), 1);
      onNewIntent(push);
      finish();
      startActivity(push);
      return;
    }

    setContentView(R.layout.activity_pager_layout);

    // Recuperamos los PagerNames y los PagerTitles del intent
    if (getIntent() != null && getIntent().getExtras() != null) {
      Bundle bundlePages = (getIntent().getExtras().getBundle(getString(R.string.bundle_pages)));

      if (bundlePages != null) {
        mPagerNames = bundlePages.getStringArrayList(getString(R.string.pagerName));
        mPagerTitles = bundlePages.getStringArrayList(getString(R.string.pagerTitle));

        if (mPagerNames == null || mPagerNames.size() == 0 || mPagerTitles == null
            || mPagerTitles.size() == 0) {
          finish();
          return;
        }
      } else {
        finish();
        return;
      }
    } else {
      finish();
      return;
    }

    mVp = (OptionalSwipableViewPager) findViewById(R.id.activitypager);

    // A fresh start instantiates every fragment. After recreation, saved fragments are reattached
    // by name and the swipe lock is restored from blockPager, defaulting to unlocked.
    if (savedInstanceState == null) {
      initialisePaging(mPagerNames, mPagerTitles);
    } else {
      initialisePaging(savedInstanceState, mPagerNames, mPagerTitles);
      mVp.setBlocked(savedInstanceState.getBoolean("blockPager", false));
    }

    if (getActionBar() != null) {
      getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // La misma Uri identifica la actividad o la incidencia
    mActivityId = Uri.parse((String) extras.get("vnd.android.cursor.item"));
    mIncidenceId = mActivityId;

    // Cargamos el mCurrentPage solo cuando SavedInstanceState es nulo
    if (savedInstanceState == null) {
      mCurrentPage = getIntent().getExtras().getInt(getString(R.string.activity_pager_fragment));
    }

  }

  @Override
  public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    // Si el dialog de activity not found estaba cargado
    if (savedInstanceState.getBoolean(getString(R.string.show_activity_not_found_dialog), false)) createActivityNotFoundDialog();

    // Si el dialog de incident not found estaba cargado
    if (savedInstanceState.getBoolean(getString(R.string.show_incident_not_found_dialog), false)) createIncidentNotFoundDialog();


    // Si el dialog de deleted entity estaba cargado
    if (savedInstanceState.getBoolean(getString(R.string.show_deleted_entity_dialog), false)) {

      // Recuperamos el title
      String title = savedInstanceState.getString(getString(R.string.show_deleted_entity_dialog_title), "");

      // Recuperamos el message
      String message = savedInstanceState.getString(getString(R.string.show_deleted_entity_dialog_message), "");


      // Recuperamos el room_type
      QueuedMessage.RoomType room_type = QueuedMessage.RoomType.valueOf(savedInstanceState.getString(getString(R.string.show_deleted_entity_dialog_room_type), ""));

      createDeletedEntityDialog(title, message, room_type);
    }
    // Runs before onResume, which moves the pager to this index.
    mCurrentPage = savedInstanceState.getInt(getString(R.string.activity_pager_fragment));
  }

  @Override
  public void onResume() {

    super.onResume();

    Log.v(TAG, "onResume");

    // Pedimos el tipo de elemento que viene en el Intent
    String itemType = (String) getIntent().getExtras().get(getString(R.string.itemType));

    // Upper-casing with Locale.ROOT lets an extra such as activity match ACTIVITY whatever the
    // device locale; a name with no matching constant makes valueOf throw
    // IllegalArgumentException.
    if (itemType != null) mItemType = QueuedMessage.RoomType.valueOf(itemType.toUpperCase(Locale.ROOT));

    // mCurrentPage indexes SelectFragment, so it must be below its eight constants. The chosen
    // constant's ordinal equals that index: page 2 picks GALLERY and moves the pager to item 2
    // without animation.
    SelectFragment frag = SelectFragment.values()[mCurrentPage];
    mVp.setCurrentItem(1, false);
    if (frag != null) {
      mVp.setCurrentItem(frag.ordinal(), false);
    } else {
      mVp.setCurrentItem(0, false);
    }

    // Activity path: clears the four activity notification types for this row id. It then picks
    // the tint pair depending on whether FragmentUtils.isSolvingActivity is true for the row.
    if (mItemType == QueuedMessage.RoomType.ACTIVITY) {

      EPCTrackerNotificationManager.deleteNotification(this, mActivityId.getLastPathSegment(), false,
          EPCTrackerNotificationManager.NotificationType.NEW_ACTIVITY,
          EPCTrackerNotificationManager.NotificationType.UPDATE_ACTIVITY,
          EPCTrackerNotificationManager.NotificationType.DELETE_ACTIVITY,
          EPCTrackerNotificationManager.NotificationType.NEW_PENDING_MENTION_ACTIVITY);

      PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);

      if (!FragmentUtils.isSolvingActivity(this, Long.parseLong(mActivityId.getLastPathSegment()))) {
        pagerTabStrip.setBackgroundColor(ACTIVITY_TAB_COLOR);

        // Status bar colour needs API 21. Translucent status is cleared and system bar drawing is
        // enabled first, because the colour only shows when the window draws the bar backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
          mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

          mWindow.setStatusBarColor(ACTIVITY_STATUS_TAB_COLOR);
        }
      } else {
        pagerTabStrip.setBackgroundColor(RES_ACTIVITY_TAB_COLOR);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
          mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

          mWindow.setStatusBarColor(RES_ACTIVITY_STATUS_TAB_COLOR);
        }

      }

    } else {

      // Any mItemType other than ACTIVITY, null included, takes this incidence path with the
      // incidence notification types and tint.
      EPCTrackerNotificationManager.deleteNotification(this, mIncidenceId.getLastPathSegment(), false,
          EPCTrackerNotificationManager.NotificationType.NEW_INCIDENCE,
          EPCTrackerNotificationManager.NotificationType.UPDATE_INCIDENCE,
          EPCTrackerNotificationManager.NotificationType.DELETE_INCIDENCE,
          EPCTrackerNotificationManager.NotificationType.NEW_PENDING_MENTION_INCIDENCE);

      PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
      pagerTabStrip.setBackgroundColor(INCIDENCE_TAB_COLOR);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        mWindow.setStatusBarColor(INCIDENCE_STATUS_TAB_COLOR);
      }

    }

    // Three receivers at priority 100 listen for the chat, delete and update actions. When a
    // broadcast is sent ordered, each can call abortBroadcast to stop lower-priority receivers
    // once this screen has handled it. RECEIVER_NOT_EXPORTED limits them to broadcasts from this
    // app.
    IntentFilter intentFilterChat = new IntentFilter();
    intentFilterChat.addAction(getString(R.string.activity_notification_action));
    intentFilterChat.setPriority(100);
    ContextCompat.registerReceiver(this, mChatReceiver, intentFilterChat, ContextCompat.RECEIVER_NOT_EXPORTED);

    IntentFilter intentFilterDeletedActivity = new IntentFilter();
    intentFilterDeletedActivity.addAction(getString(R.string.activity_notification_delete_action));
    intentFilterDeletedActivity.setPriority(100);
    ContextCompat.registerReceiver(this, mDeleteReceiver, intentFilterDeletedActivity, ContextCompat.RECEIVER_NOT_EXPORTED);

    IntentFilter intentFilterUpdatedActivity = new IntentFilter();
    intentFilterUpdatedActivity.addAction(getString(R.string.activity_notification_update_action));
    intentFilterUpdatedActivity.setPriority(100);
    ContextCompat.registerReceiver(this, mUpdateReceiver, intentFilterUpdatedActivity, ContextCompat.RECEIVER_NOT_EXPORTED);

    // Keeps this item's documents from being deleted while the screen is in the foreground;
    // onPause undoes it.
    if (mItemType == QueuedMessage.RoomType.ACTIVITY) {
      DocumentUtils.blockDocumentsFromBeingDeleted(this, Long.valueOf(mActivityId.getLastPathSegment()),
          mItemType);
    } else {
      DocumentUtils.blockDocumentsFromBeingDeleted(this, Long.valueOf(mIncidenceId.getLastPathSegment()),
          mItemType);
    }

  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    outState.putInt(getString(R.string.activity_pager_fragment), mCurrentPage);

    outState.putBoolean("blockPager", mVp.getBlocked());

    // Save dialogs states
    outState.putBoolean(getString(R.string.show_activity_not_found_dialog), mShowingActivityNotFoundDialog && mAlertDialog != null && mAlertDialog.isShowing());
    outState.putBoolean(getString(R.string.show_incident_not_found_dialog), mShowingIncidentNotFoundDialog && mAlertDialog != null && mAlertDialog.isShowing());

    // Deleted-entity details are written only while its dialog is showing, so
    // onRestoreInstanceState only reads them when its flag is true.
    if (mShowingDeletedEntityDialog && mAlertDialog != null && mAlertDialog.isShowing()) {
      outState.putBoolean(getString(R.string.show_deleted_entity_dialog), mShowingDeletedEntityDialog && mAlertDialog != null && mAlertDialog.isShowing());
      outState.putString(getString(R.string.show_deleted_entity_dialog_title), mTempDialogTitle);
      outState.putString(getString(R.string.show_deleted_entity_dialog_message), mTempDialogMessage);
      outState.putString(getString(R.string.show_deleted_entity_dialog_room_type), mTempDialogRoomType.name());

    }

    saveloadedfragments(outState);

    super.onSaveInstanceState(outState);
  }

  /**
   * Stores the current page's fragment and its direct neighbours under their class names, the same
   * keys initialisePaging passes to getFragment. With 4 pages and page 3 current, pages 3 and 2
   * are saved and the upper check stops, since 3 is not below 3. This window matches the offscreen
   * limit of 1, and putFragment only accepts fragments the manager currently holds.
   */
  private void saveloadedfragments(Bundle outState) {
    if (mPagerAdapter.getItem(mCurrentPage) != null)
      getSupportFragmentManager().putFragment(outState, mPagerAdapter.getItem(mCurrentPage).getClass().getName(), mPagerAdapter.getItem(mCurrentPage));

    if (mCurrentPage > 0) {
      if (mPagerAdapter.getItem(mCurrentPage - 1) != null)
        getSupportFragmentManager().putFragment(outState, mPagerAdapter.getItem(mCurrentPage - 1).getClass().getName(), mPagerAdapter.getItem(mCurrentPage - 1));
    }

    if (mCurrentPage < (mPagerAdapter.getCount() - 1)) {
      if (mPagerAdapter.getItem(mCurrentPage + 1) != null)
        getSupportFragmentManager().putFragment(outState, mPagerAdapter.getItem(mCurrentPage + 1).getClass().getName(), mPagerAdapter.getItem(mCurrentPage + 1));
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    Log.v(TAG, "onPause");

    DocumentUtils.unblockDocumentsFromBeingDeleted(this);

    unregisterReceiver(mChatReceiver);
    unregisterReceiver(mDeleteReceiver);
    unregisterReceiver(mUpdateReceiver);

  }

  @Override
  protected void onNewIntent(Intent intent) {
    setIntent(intent);
    super.onNewIntent(intent);

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    Log.v(TAG, "onOptionsItemSelected");

    switch (item.getItemId()) {

      // Respond to the action bar's Up/Home button
      case android.R.id.home:

        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);

        final Intent intent;

        if (!isTablet) {
          intent = new Intent(this, PrincipalView.class);
        } else {
          intent = new Intent(this, PrincipalViewTablet.class);
        }

        if (mItemType == null) {
          intent.putExtra(PrincipalView.INIT_FRAGMENT, MenuType.NOVEDADES.name());
        } else {

          switch (mItemType) {

            case ACTIVITY:
              intent.putExtra(PrincipalView.INIT_FRAGMENT, MenuType.LIST_ACTIVITY.name());
              intent.putExtra(getString(R.string.ItemSelectedMenuMain), MenuType.LIST_ACTIVITY.ordinal());
              break;
            case INCIDENCE:
              intent.putExtra(PrincipalView.INIT_FRAGMENT, MenuType.LIST_INCIDENCE.name());
              intent.putExtra(getString(R.string.ItemSelectedMenuMain), MenuType.LIST_INCIDENCE.ordinal());
              break;
          }
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
            | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(intent);

        finish();

        return true;

    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * For each class name, reuses the fragment saved under that name by saveloadedfragments, or else
   * instantiates a new one. Only pages within one of the saved current page come back from the
   * bundle, and every page gets its title set again.
   */
  private void initialisePaging(Bundle savedInstanceState, ArrayList<String> pagerNames, ArrayList<String> pagerTitles) {
    List<IPagerFragment> fragments = new Vector<>();

    for (int i = 0; i < pagerNames.size(); i++) {

      IPagerFragment iActivityPagerFragment;

      iActivityPagerFragment = (IPagerFragment) getSupportFragmentManager().getFragment(savedInstanceState, pagerNames.get(i));

      if (iActivityPagerFragment == null)
        iActivityPagerFragment = (IPagerFragment) Fragment.instantiate(this, pagerNames.get(i));

      mFragments.add((Fragment) iActivityPagerFragment);

      iActivityPagerFragment.setTitle(pagerTitles.get(i));
      fragments.add(iActivityPagerFragment);
    }

    mPagerAdapter = new PagerAdapter(
        getSupportFragmentManager(), fragments);
    OptionalSwipableViewPager pager = (OptionalSwipableViewPager) findViewById(R.id.activitypager);
    pager.requestTransparentRegion(pager);
    //Settign the pager with the fragment
    pager.setOffscreenPageLimit(1);
    pager.setAdapter(mPagerAdapter);
    // Keeps mCurrentPage in step with both swipes and setCurrentItem calls.
    pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        mPagerAdapter.getPageTitle(position);
        mCurrentPage = position;
      }
    });

  }


  /**
   * Fresh start: instantiates every named fragment by class name and wires the adapter and page
   * listener the same way as the restoring variant.
   */
  private void initialisePaging(ArrayList<String> pagerNames, ArrayList<String> pagerTitles) {
    List<IPagerFragment> fragments = new Vector<>();

    for (int i = 0; i < pagerNames.size(); i++) {
      IPagerFragment iActivityPagerFragment;

      iActivityPagerFragment = (IPagerFragment) Fragment.instantiate(this, pagerNames.get(i));

      mFragments.add((Fragment) iActivityPagerFragment);

      iActivityPagerFragment.setTitle(pagerTitles.get(i));
      fragments.add(iActivityPagerFragment);
    }

    mPagerAdapter = new PagerAdapter(
        getSupportFragmentManager(), fragments);
    OptionalSwipableViewPager pager = (OptionalSwipableViewPager) findViewById(R.id.activitypager);
    pager.requestTransparentRegion(pager);
    //Settign the pager with the fragment
    pager.setOffscreenPageLimit(1);
    pager.setAdapter(mPagerAdapter);
    pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        mPagerAdapter.getPageTitle(position);
        mCurrentPage = position;
      }
    });

  }

  /**
   * Returns the adapter built by initialisePaging; it is null until onCreate has built it.
   */
  public PagerAdapter getAdapter() {
    return mPagerAdapter;
  }

  /**
   * Locks or unlocks swiping; the lock is saved as blockPager and restored in onCreate.
   */
  public void blockViewPager() {
    mVp.setBlocked(true);
  }

  public void unblockViewPager() {
    mVp.setBlocked(false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Close the dialog
    if(mAlertDialog!=null){
      mAlertDialog.setOnDismissListener(null);
      mAlertDialog.dismiss();
      mAlertDialog = null;
    }
  }

  /**
   * Each call creates its own MediaPlayer and releases it when playback completes, so overlapping
   * sounds each free their own player.
   */
  private void playMessageSound() {
    MediaPlayer player = MediaPlayer.create(this, R.raw.message_sound);
    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        mp.release();
      }
    });
    player.start();
  }

  /**
   * Handles a chat broadcast. Mentions raise the mention count of the room in the extras, and the
   * app's own messages just stop the broadcast. A message for the room on screen plays a sound and
   * stops the broadcast so lower-priority receivers do not get it.
   */
  private class ChatBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent i) {
      Log.v(TAG, "ChatBroadcastReceiver. onReceive");

      // Tipo de sala de la notificación recibida
      QueuedMessage.RoomType type = QueuedMessage.RoomType.valueOf(i.getExtras().getString(getString(R.string.roomType)));

      // Calculamos la sourceId que estamos viendo
      Long source_id = Long.parseLong(mActivityId.getLastPathSegment());

      // Cosas que debemos hacer tengamos o no abierto el Chat.
      if (i.getExtras().getBoolean(getString(R.string.mentionMe))) {

        if (type == QueuedMessage.RoomType.ACTIVITY) {

          Long realSourceId = i.getExtras().getLong(getString(R.string.roomId));

          DBActivity.increaseMention(getContentResolver(), realSourceId);
        }

        if (type == QueuedMessage.RoomType.INCIDENCE) {
          Long realSourceId = i.getExtras().getLong(getString(R.string.roomId));

          DBIncidence.increaseMention(getContentResolver(), realSourceId);
        }
      }


      if (i.getExtras().getBoolean(getString(R.string.messageMine)) == true) {

        abortBroadcast();

        return;
      }

      // ¿Quién ha enviado esta notificación?
      Long room_intent_id = i.getExtras().getLong(getString(R.string.roomId));

      // Only a message whose type equals mItemType is compared. The broadcast carries a source id,
      // so the local row id is first mapped through lookupSourceActivity or lookupSourceIncident:
      // local row 12 mapping to source 340 matches a broadcast with room id 340.
      if ((type == QueuedMessage.RoomType.ACTIVITY && mItemType.equals(type))
          ||
          (type == QueuedMessage.RoomType.INCIDENCE && mItemType.equals(type))) {

        if (type == QueuedMessage.RoomType.ACTIVITY) {

          Long realSourceId = DBActivity.lookupSourceActivity(context.getContentResolver(), source_id);

          if (room_intent_id.equals(realSourceId)) {

            // Play sound
            playMessageSound();

            abortBroadcast();
          }

        } else {

          Long realSourceId = DBIncidence.lookupSourceIncident(context.getContentResolver(), source_id);

          if (room_intent_id.equals(realSourceId)) {

            // Play sound
            playMessageSound();

            abortBroadcast();
          }
        }
      }
    }

  }

  /**
   * Handles an update of the room on screen: clears its update notification and the
   * FLAGACTUALIZADO column, and stores the room id in the intent. It then shows a toast and
   * reloads the visible fragment and its neighbour on the UI thread.
   */
  private class UpdateActivityBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent i) {

      Log.v(TAG, "UpdateActivityBroadcastReceiver. onReceive");

      // ¿Quién ha enviado esta notificación?
      Long room_intent_id = i.getExtras().getLong(getString(R.string.roomId));

      QueuedMessage.RoomType type = QueuedMessage.RoomType.valueOf(i.getExtras().getString(getString(R.string.roomType)));

      // sourceId is a primitive long, so equals boxes it to a Long, which matches room_intent_id
      // when the numbers agree.
      long sourceId;

      if (type == QueuedMessage.RoomType.ACTIVITY) {
        sourceId = DBActivity.lookupSourceActivity(getContentResolver(), Long.parseLong(mActivityId.getLastPathSegment()));

      } else {
        sourceId = DBIncidence.lookupSourceIncident(getContentResolver(), Long.parseLong(mIncidenceId.getLastPathSegment()));
      }

      if (room_intent_id.equals(sourceId)) {

        abortBroadcast();
        // Clear the updated flag of this room

        ContentValues contentValues = new ContentValues();

        switch (type) {
          case ACTIVITY:

            EPCTrackerNotificationManager.deleteNotification(ActivityPagerActivity.this, String.valueOf(sourceId), false,
                EPCTrackerNotificationManager.NotificationType.UPDATE_ACTIVITY);

            contentValues.put("FLAGACTUALIZADO", 0);

            // The row Uri is built from the source id, not from the local id in mActivityId.
            getContentResolver().update(ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, sourceId), contentValues, null, null);
            break;
          case INCIDENCE:
            EPCTrackerNotificationManager.deleteNotification(ActivityPagerActivity.this, String.valueOf(sourceId), false,
                EPCTrackerNotificationManager.NotificationType.UPDATE_INCIDENCE);

            contentValues.put("FLAGACTUALIZADO", 0);

            getContentResolver().update(ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, sourceId), contentValues, null, null);
            break;
        }

        // Neighbours are found by fixed offsets: a detail page expects the chat page just after
        // it, and a chat page expects the detail page just before it. A documents gallery page
        // expects the chat page just before it. These casts depend on the pager names following
        // that order.
        final Fragment currentFragment = mPagerAdapter.getItem(mCurrentPage);

        if (type == QueuedMessage.RoomType.ACTIVITY) {
          // Actualizamos el intent
          Intent actualInten = getIntent();

          // Storing the room id under sourceId lets later reads of the intent use the updated
          // room.
          actualInten.putExtra(getString(R.string.sourceId), room_intent_id);

          setIntent(actualInten);

          Toast.makeText(context, R.string.toast_updated_activity, Toast.LENGTH_LONG).show();

          if (currentFragment instanceof ActivityDetailFragment) {

            final ChatFragment chatFragment = ((ChatFragment) mPagerAdapter.getItem(mCurrentPage + 1));

            // Reloads run through runOnUiThread; participants are reset only when the detail
            // reload reports success.
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                boolean ok = ((ActivityDetailFragment) currentFragment).fillData();

                chatFragment.setSourceId(room_intent_id);
                chatFragment.fillData();

                if (!ok) {
                  Log.w(TAG, "Error al cambiar en el detalle los datos de la actividad");

                } else {

                  // Reseteamos los participantes
                  ((ActivityDetailFragment) currentFragment).resetParticipants();
                }
              }
            });

          } else if (currentFragment instanceof ChatFragment) {


            final ActivityDetailFragment detailFragment = (ActivityDetailFragment) mPagerAdapter.getItem(mCurrentPage - 1);
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                boolean ok = detailFragment.fillData();
                ((ChatFragment) currentFragment).setSourceId(room_intent_id);
                ((ChatFragment) currentFragment).fillData();

                if (!ok) {
                  Log.w(TAG, "Error al cambiar en el detalle los datos de la actividad");

                } else {
                  // Reseteamos los participantes
                  detailFragment.resetParticipants();
                }
              }
            });

          } else if (currentFragment instanceof DocumentsGalleryFragment) {

            final ChatFragment chatFragment = ((ChatFragment) mPagerAdapter.getItem(mCurrentPage - 1));

            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                chatFragment.setSourceId(room_intent_id);
                chatFragment.fillData();
              }
            });
          }

        } else {
          // Incidence path, with the same neighbour layout as the activity case but without a
          // participant reset.
          Toast.makeText(context, R.string.toast_updated_incidence, Toast.LENGTH_LONG).show();

          // Actualizamos el intent
          Intent actualInten = getIntent();

          actualInten.putExtra(getString(R.string.sourceId), room_intent_id);

          setIntent(actualInten);

          if (currentFragment instanceof IncidenceDetailFragment) {

            final ChatFragment chatFragment = ((ChatFragment) mPagerAdapter.getItem(mCurrentPage + 1));

            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                boolean ok = ((IncidenceDetailFragment) currentFragment).fillData();

                chatFragment.setSourceId(room_intent_id);
                chatFragment.fillData();

                if (!ok) {
                  Log.w(TAG, "Error al cambiar en el detalle los datos de la incidencia");
                }
              }
            });

          } else if (currentFragment instanceof ChatFragment) {

            final IncidenceDetailFragment detailFragment = (IncidenceDetailFragment) mPagerAdapter.getItem(mCurrentPage - 1);

            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                boolean ok = detailFragment.fillData();
                ((ChatFragment) currentFragment).fillData();

                if (!ok) {
                  Log.w(TAG, "Error al cambiar en el detalle los datos de la incidencia");
                }
              }
            });


          } else if (currentFragment instanceof DocumentsGalleryFragment) {

            final ChatFragment chatFragment = ((ChatFragment) mPagerAdapter.getItem(mCurrentPage - 1));

            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                chatFragment.fillData();
              }
            });

          }
        }
      }

    }
  }

  /**
   * When the deleted room is the one on screen, stops the broadcast and shows a dialog with the
   * title and message from the extras; dismissing it leaves the screen.
   */
  private class DeleteActivityBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent i) {
      Log.v(TAG, "DeleteActivityBroadcastReceiver. onReceive()");

      Long room_intent_id = i.getExtras().getLong(getString(R.string.roomId));

      QueuedMessage.RoomType type = QueuedMessage.RoomType.valueOf(i.getExtras().getString(getString(R.string.roomType)));

      // Maps the local row id to its source id so it can be compared with the room id in the
      // broadcast.
      Long sourceId = type == QueuedMessage.RoomType.ACTIVITY ? DBActivity.lookupSourceActivity(getContentResolver(), Long.parseLong(mActivityId.getLastPathSegment())) : DBIncidence.lookupSourceIncident(getContentResolver(), Long.parseLong(mIncidenceId.getLastPathSegment()));

      String message = i.getExtras().getString(getString(R.string.message));

      String title = i.getExtras().getString(getString(R.string.roomTitle));

      if (room_intent_id.equals(sourceId)) {

        abortBroadcast();

        createDeletedEntityDialog(title, message, type);

      }

    }
  }

  /**
   * Stores title, message and type first so onSaveInstanceState can rebuild the dialog. Any
   * dismissal, by OK or otherwise, opens the main view on the list matching room_type and finishes
   * this screen.
   */
  private void createDeletedEntityDialog(String title, String message, final QueuedMessage.RoomType room_type) {

    // Set the temp values
    mTempDialogTitle = title;
    mTempDialogMessage = message;
    mTempDialogRoomType = room_type;

    mShowingDeletedEntityDialog = true;

    mAlertDialog = new AlertDialog.Builder(
        this).create();

    mAlertDialog.setTitle(title);
    mAlertDialog.setMessage(message);
    mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            mAlertDialog.dismiss();


          }
        });
    mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {

        mShowingDeletedEntityDialog = true;

        final Intent intent;

        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);

        if (!isTablet) {
          intent = new Intent(ActivityPagerActivity.this, PrincipalView.class);
        } else {
          intent = new Intent(ActivityPagerActivity.this, PrincipalViewTablet.class);
        }

        intent.putExtra(PrincipalView.INIT_FRAGMENT, MenuType.NOVEDADES.name());
        // NEW_TASK with CLEAR_TOP brings a running main view to the top and closes screens above
        // it, unlike the Up button, which clears the whole task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (room_type == QueuedMessage.RoomType.ACTIVITY) {
          intent.putExtra(getString(R.string.ItemSelectedMenuMain), MenuType.LIST_ACTIVITY.ordinal());

        } else {
          intent.putExtra(getString(R.string.ItemSelectedMenuMain), MenuType.LIST_INCIDENCE.ordinal());
        }
        startActivity(intent);
        ActivityPagerActivity.this.finish();
      }
    });

    mAlertDialog.show();

  }

  /**
   * Shows the activity-not-found message. On dismissal it opens the main view on the activity list
   * and finishes this screen.
   */
  private void createActivityNotFoundDialog() {

    mShowingActivityNotFoundDialog = true;

    mAlertDialog = new AlertDialog.Builder(this).create();

    mAlertDialog.setTitle(getString(R.string.activity_not_found));
    mAlertDialog.setMessage(getString(R.string.activity_not_allowed));

    mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            mAlertDialog.dismiss();
          }
        });
    mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        mShowingIncidentNotFoundDialog = false;

        final Intent intent;

        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);

        if (!isTablet) {
          intent = new Intent(ActivityPagerActivity.this, PrincipalView.class);
        } else {
          intent = new Intent(ActivityPagerActivity.this, PrincipalViewTablet.class);
        }

        intent.putExtra(PrincipalView.INIT_FRAGMENT, MenuType.NOVEDADES.name());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(getString(R.string.ItemSelectedMenuMain), MenuType.LIST_ACTIVITY.ordinal());
        startActivity(intent);

        ActivityPagerActivity.this.finish();
      }
    });
    mAlertDialog.show();
  }

  /**
   * Shows the incident-not-found message. On dismissal it opens the main view on the incidence
   * list and finishes this screen.
   */
  private void createIncidentNotFoundDialog() {
    mShowingIncidentNotFoundDialog = true;

    mAlertDialog = new AlertDialog.Builder(this).create();

    mAlertDialog.setTitle(getString(R.string.incident_not_found));
    mAlertDialog.setMessage(getString(R.string.incident_not_allowed));

    mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            mAlertDialog.dismiss();
          }
        });

    mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {

        final Intent intent;

        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);

        if (!isTablet) {
          intent = new Intent(ActivityPagerActivity.this, PrincipalView.class);
        } else {
          intent = new Intent(ActivityPagerActivity.this, PrincipalViewTablet.class);
        }

        intent.putExtra(PrincipalView.INIT_FRAGMENT, MenuType.NOVEDADES.name());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(getString(R.string.ItemSelectedMenuMain), MenuType.LIST_INCIDENCE.ordinal());
        startActivity(intent);
        ActivityPagerActivity.this.finish();
        mShowingIncidentNotFoundDialog = false;

      }
    });


    mAlertDialog.show();
  }

  /**
   * State pager adapter over a fixed list. getItem returns the same stored instance each time,
   * which lets the receivers and saveloadedfragments reach fragments by index.
   */
  public class PagerAdapter extends FragmentStatePagerAdapter {
    private List<IPagerFragment> fragments;

    PagerAdapter(FragmentManager fm, List<IPagerFragment> fragments) {
      super(fm);
      Log.v(TAG, "PagerAdapter. PagerAdapter()");
      this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
      return (Fragment) this.fragments.get(position);
    }

    @Override
    public int getCount() {
      return this.fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return fragments.get(position).getTitle();
    }
  }



  /**
   * Page indexes used by onResume and the open-file receiver; each ordinal is a pager position,
   * e.g. DOCUMENTS is 3. Those checks find the intended page only when the pager names follow this
   * order.
   */
  public enum SelectFragment {
    DETAIL,
    CHAT,
    GALLERY,
    DOCUMENTS,
    COMMENTS,
    MAP,
    RELATED,
    CHILDREN
  }
}
