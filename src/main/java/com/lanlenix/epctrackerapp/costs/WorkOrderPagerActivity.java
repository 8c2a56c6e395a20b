/*
 * Shows one work order as a four-page swipeable pager and keeps each page's edit state in step
 * with the database. onCreate checks the stored login flag and the intent extras, then builds the
 * pages from fragment class names, reusing fragments held in saved state when the activity is
 * recreated. Page listeners keep mCurrentPage current; onResume, state saving and the add-resource
 * button all read it. While resumed, a content observer on the work-orders URI re-reads this work
 * order's FIRMADO and FINALIZADO columns and passes an access level through updateEditableActivity
 * to every page and to the add button.
 */
package com.lanlenix.epctrackerapp.costs;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.lanlenix.epctrackerapp.PrincipalView;
import com.lanlenix.epctrackerapp.PrincipalViewTablet;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.fragment.IPagerFragment;
import com.lanlenix.epctrackerapp.interfaces.IEditableActivity;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.sqlite.DBCostParts;
import com.lanlenix.epctrackerapp.utils.MenuType;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;
import com.lanlenix.epctrackerapp.widgets.OptionalSwipableViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Pager host that also acts as the IEditableActivity listener for each page fragment, so a page
 * can push access changes back through updateEditableActivity.
 */
public class WorkOrderPagerActivity extends FragmentActivity implements IEditableActivity
{
    private static final String TAG="WorkOrderPagerActivity";
    private static final int WORK_ORDER_TAB_COLOR = 0xFF009EE0;
    private static final int WORK_ORDER_STATUS_TAB_COLOR = 0xFF007DC0;

    /**
     * Fully qualified fragment class names, used both to instantiate pages and as the saved-state
     * keys for restoring them; index i here must line up with index i of mPagerTitles and with the
     * enum ordinals.
     */
    ArrayList<String> mPagerNames = new ArrayList<>();
    ArrayList<String> mPagerTitles = new ArrayList<>();
    /**
     * Same fragment instances that the adapter holds, collected in page order during
     * initialisePaging.
     */
    ArrayList<Fragment> mFragments;

    Window mWindow;
    PagerAdapter mPagerAdapter;
    OptionalSwipableViewPager mVp;

    /**
     * Index of the selected page, kept within 0..3 by the pager listeners; onResume indexes the
     * enum with it, so a value outside that range would throw there.
     */
    int mCurrentPage = 0;
    /**
     * Defaults to -1 when the launching intent has no work-order id, in which case the observer's
     * query matches no row and nothing is updated.
     */
    private int mWorkOrderId;
    private AlertDialog mAlertDialog;
    QueuedMessage.RoomType mItemType;
    private boolean mCanAddResources;
    private WorkOrderObserver mWOObserver;

    // Pages shown by the pager, in display order
    private enum SelectedWorkOrderFragment {DETAIL, MATERIALS, PERSONNEL, MACHINERY}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final SharedPreferences prefs = this.getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        // The login flag defaults to false, so a missing preference also sends the user away with
        // a toast.
        if (!prefs.getBoolean(this.getString(R.string.logged), false))
        {
            Toast.makeText(this, this.getString(R.string.no_login_message), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Every later step reads intent extras without a null check, so the activity must close
        // here when there are none.
        if (getIntent().getExtras() == null)
        {
            finish();
            return;
        }

        mWorkOrderId = getIntent().getExtras().getInt(getString(R.string.intent_work_order_id), -1);
        mWOObserver = new WorkOrderObserver(null); // Used later to register when onResume() and unregister in onPause()

        mWindow = getWindow();
        mFragments = new ArrayList<>();

        // Know if user can edit WO Resources
        mCanAddResources = DBCostParts.WorkOrderAccess.values()[getIntent().getExtras().getInt(this.getString(R.string.intent_work_order_editable),0)] == DBCostParts.WorkOrderAccess.OPEN;

        // A notification value of -1 makes the activity relaunch itself. It copies the intent with
        // the value set to 1, adopts the copy through onNewIntent, finishes and starts the copy.
        // The new instance then sees 1 and builds its view normally, so the relaunch happens only
        // once.
        Integer notification = (Integer) (getIntent().getExtras()).get(getString(R.string.notification));
        if ((notification != null))
        {
            if (notification == -1)
            {
                Intent intent = new Intent(this.getIntent());
                intent.putExtra(this.getString(R.string.notification),1);
                onNewIntent(intent);
                finish();
                startActivity(intent);
                return; // No crear vista
            }
        }

        this.setContentView(R.layout.cost_work_order_pager_activity_layout);

        if ((this.getIntent() == null) || (this.getIntent().getExtras() == null))
        {
            finish();
            return;
        }

        // Order here fixes the page order; it matches the enum order DETAIL, MATERIALS, PERSONNEL,
        // MACHINERY, which onResume relies on when it turns mCurrentPage into a page.
        mPagerNames.add(WorkOrderDetailFragment.class.getName());
        mPagerNames.add(WorkOrderAssignedMaterialsListFragment.class.getName());
        mPagerNames.add(WorkOrderAssignedPersonnelListFragment.class.getName());
        mPagerNames.add(WorkOrderAssignedMachineryListFragment.class.getName());

        // The string array must have at least four entries, because initialisePaging reads a title
        // for every name by index.
        final String[] pagerTitles = this.getResources().getStringArray(R.array.work_order_fragment_names);
        mPagerTitles.addAll(Arrays.asList(pagerTitles));

        mVp = findViewById(R.id.work_order_pager);
        mVp.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            public void onPageScrollStateChanged(int state)
            {

            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            public void onPageSelected(int position)
            {
                mPagerAdapter.getPageTitle(position);
                mCurrentPage = position;
            }
        });

        // On a fresh start every page is created new; after recreation the saved fragments are
        // looked up by class name and the pager's blocked state is restored from the "blockPager"
        // key written in onSaveInstanceState.
        if (savedInstanceState == null)
        {
            initialisePaging(mPagerNames, mPagerTitles);
        }
        else
        {
            initialisePaging(savedInstanceState, mPagerNames, mPagerTitles);
            mVp.setBlocked(savedInstanceState.getBoolean("blockPager", false));
        }

        if (getActionBar() != null)
        {
            ActionBar actionBar = getActionBar();

            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Only a fresh start takes the page from the intent (0 if absent); on recreation
        // onRestoreInstanceState sets mCurrentPage before onResume runs.
        if (savedInstanceState == null)
        {
            mCurrentPage = getIntent().getExtras().getInt(this.getString(R.string.work_order_pager_fragment));
        }

        ImageButton b = findViewById(R.id.fab_add_resource);
        // Opens the add-resource screen with the index of the page being viewed, so for example
        // page 2 tells it to add personnel-page resources, plus the same work-order id this
        // activity loaded.
        b.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent addIntent = new Intent(WorkOrderPagerActivity.this, WorkOrderAddResourceActivity.class);
                addIntent.putExtra("current_resource", mCurrentPage);
                addIntent.putExtra("work_order", getIntent().getExtras().getInt(WorkOrderPagerActivity.this.getString(R.string.intent_work_order_id), -1));
                startActivity(addIntent);
            }
        });

        // The button starts hidden unless access was OPEN; updateEditableActivity can show or hide
        // it again later.
        if (!mCanAddResources)
        {
            b.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateEditableActivity(DBCostParts.WorkOrderAccess isEditable)
    {
        for (int i = 0; i < mPagerAdapter.getCount(); i++)
        {
            if (isEditable == DBCostParts.WorkOrderAccess.CLOSED)
            {
                mPagerAdapter.getInterfaceItem(i).updateEditable(false);
            }
            else
            {
                mPagerAdapter.getInterfaceItem(i).updateEditable(true);
            }

            ImageButton b = findViewById(R.id.fab_add_resource);
            if (isEditable == DBCostParts.WorkOrderAccess.OPEN)
            {
                b.setVisibility(View.VISIBLE);
            }
            else
            {
                b.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the page index saved under the same key in onSaveInstanceState; this runs
        // before onResume, which needs the value.
        mCurrentPage = savedInstanceState.getInt(this.getString(R.string.work_order_pager_fragment));
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log.v(TAG, "onResume");
        String itemTypeString = (String) (getIntent().getExtras()).get(getString(R.string.itemType));

        if (itemTypeString != null)
        {
            // Upper-cased with Locale.ROOT so the match against RoomType constants doesn't depend
            // on the device language; an unmatched string makes valueOf throw.
            mItemType = QueuedMessage.RoomType.valueOf(itemTypeString.toUpperCase(Locale.ROOT));
        }

        SelectedWorkOrderFragment swf = SelectedWorkOrderFragment.values()[mCurrentPage];

        mVp.setCurrentItem(1, false); // Select page 1 first, then the stored page

        if (swf != null)
        {
            // Each case selects the page whose position equals the enum ordinal, so for example
            // mCurrentPage 3 gives MACHINERY and setCurrentItem(3).
            switch (swf)
            {
                case DETAIL:
                    mVp.setCurrentItem(WorkOrderPagerActivity.SelectedWorkOrderFragment.DETAIL.ordinal(), false);
                    break;
                case MACHINERY:
                    mVp.setCurrentItem(WorkOrderPagerActivity.SelectedWorkOrderFragment.MACHINERY.ordinal(), false);
                    break;
                case MATERIALS:
                    mVp.setCurrentItem(WorkOrderPagerActivity.SelectedWorkOrderFragment.MATERIALS.ordinal(), false);
                    break;
                case PERSONNEL:
                    mVp.setCurrentItem(WorkOrderPagerActivity.SelectedWorkOrderFragment.PERSONNEL.ordinal(), false);
                    break;
            }
        }
        else
        {
            mVp.setCurrentItem(0, false);
        }

        PagerTabStrip pagerTabStrip = findViewById(R.id.work_order_pager_tab_strip);
        pagerTabStrip.setBackgroundColor(WORK_ORDER_TAB_COLOR);

        // setStatusBarColor exists only from API 21, so older devices keep their default status
        // bar.
        if (Build.VERSION.SDK_INT >= 21)
        {
            mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            mWindow.setStatusBarColor(WORK_ORDER_STATUS_TAB_COLOR);
        }

        // Registered with descendant notifications on, so changes to any URI under the work-orders
        // URI trigger a re-check; paired with the unregister in onPause so the observer only runs
        // while the activity is in the foreground.
        getContentResolver().registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS, true, mWOObserver);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        getContentResolver().unregisterContentObserver(mWOObserver);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        // Values are written before calling super so they go into the same bundle the framework
        // hands back to onCreate and onRestoreInstanceState.
        outState.putInt(this.getString(R.string.work_order_pager_fragment), mCurrentPage);
        outState.putBoolean("blockPager", mVp.getBlocked());
        saveLoadedFragments(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Stores the current page and its immediate neighbours, the pages an offscreen limit of 1
     * keeps alive, under their class names, which are the keys initialisePaging(Bundle, ...) looks
     * up. For example, page 0 saves pages 0 and 1, and page 3 saves pages 2 and 3; the bounds
     * checks stop index -1 or 4.
     */
    private void saveLoadedFragments(Bundle outState)
    {
        if (mPagerAdapter.getItem(mCurrentPage) != null)
        {
            getSupportFragmentManager().putFragment(outState,
                                                    mPagerAdapter.getItem(mCurrentPage).getClass().getName(),
                                                    mPagerAdapter.getItem(mCurrentPage));
        }

        if (mCurrentPage > 0)
        {
            if (mPagerAdapter.getItem(mCurrentPage - 1) != null)
            {
                getSupportFragmentManager().putFragment(outState,
                                                        mPagerAdapter.getItem(mCurrentPage - 1).getClass().getName(),
                                                        mPagerAdapter.getItem(mCurrentPage - 1));
            }
        }

        if (mCurrentPage < mPagerAdapter.getCount() - 1)
        {
            if (mPagerAdapter.getItem(mCurrentPage + 1) != null)
            {
                getSupportFragmentManager().putFragment(outState,
                                                        mPagerAdapter.getItem(mCurrentPage + 1).getClass().getName(),
                                                        mPagerAdapter.getItem(mCurrentPage + 1));
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent() calls, such as the extras read in
        // onResume, see the newest intent.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Log.v(TAG, "onOptionsItemSelected");

        switch (item.getItemId())
        {
            // Up navigation rebuilds the task from the main screen (phone or tablet layout chosen
            // by resource flag), opened on the cost-part list, and clears the existing back stack
            // instead of going back to the previous activity.
            case android.R.id.home:
                Intent intent;
                if (!this.getResources().getBoolean(R.bool.is_tablet))
                {
                    intent = new Intent(this, PrincipalView.class);
                }
                else
                {
                    intent = new Intent(this, PrincipalViewTablet.class);
                }

                intent.putExtra(PrincipalView.INIT_FRAGMENT, MenuType.COST_PART_LISTS.name());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //region: Paging

    private void initialisePaging(Bundle savedInstanceState, ArrayList<String> names, ArrayList<String> titles)
    {
        List<IPagerFragment> fragments = new Vector<>();

        for (int cont = 0; cont < names.size(); cont++)
        {
            IPagerFragment fragment;
            fragment = (IPagerFragment) getSupportFragmentManager().getFragment(savedInstanceState, names.get(cont));

            if (fragment == null) // Fragment hasn't been saved
            {
                // Instantiated by class name through reflection, so every name must refer to a
                // Fragment subclass that implements IPagerFragment, otherwise the casts fail.
                fragment = (IPagerFragment) Fragment.instantiate(this, names.get(cont));
            }

            mFragments.add((Fragment) fragment);

            fragment.setTitle(titles.get(cont));
            fragment.setEditableListener((WorkOrderPagerActivity.this));
            fragments.add(fragment);
        }

        this.mPagerAdapter = new PagerAdapter(getSupportFragmentManager(), fragments);

        OptionalSwipableViewPager vp = findViewById(R.id.work_order_pager);
        vp.requestTransparentRegion(vp);

        // Keeps one page on each side alive, which matches the three pages saveLoadedFragments
        // stores.
        vp.setOffscreenPageLimit(1);
        vp.setAdapter(this.mPagerAdapter);

        vp.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            public void onPageScrollStateChanged(int state)
            {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            public void onPageSelected(int position)
            {
                mPagerAdapter.getPageTitle(position);
                mCurrentPage = position;
            }
        });
    }

    private void initialisePaging(ArrayList<String> names, ArrayList<String> titles)
    {
        List<IPagerFragment> fragments = new Vector<>();

        for (int cont = 0; cont < names.size(); cont++)
        {
            IPagerFragment fragment;
            fragment = (IPagerFragment) Fragment.instantiate(this, names.get(cont));
            mFragments.add((Fragment) fragment);

            fragment.setTitle(titles.get(cont));
            fragment.setEditableListener((WorkOrderPagerActivity.this));

            fragments.add(fragment);
        }

        this.mPagerAdapter = new PagerAdapter(getSupportFragmentManager(), fragments);

        OptionalSwipableViewPager vp = findViewById(R.id.work_order_pager);
        vp.requestTransparentRegion(vp);

        vp.setOffscreenPageLimit(1);
        vp.setAdapter(this.mPagerAdapter);

        vp.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            public void onPageScrollStateChanged(int state)
            {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            public void onPageSelected(int position)
            {
                mPagerAdapter.getPageTitle(position);
                mCurrentPage = position;
            }
        });
    }

    //endregion

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (mAlertDialog != null)
        {
            // Dismissed when the activity is destroyed so the dialog does not outlive the window
            // it is attached to.
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    public PagerAdapter getAdapter()
    {
        return this.mPagerAdapter;
    }

    /**
     * Stops swiping between pages; this state and unblockViewPager's are kept across recreation
     * through the "blockPager" key.
     */
    public void blockViewPager()
    {
        mVp.setBlocked(true);
    }

    public void unblockViewPager()
    {
        mVp.setBlocked(false);
    }

    /**
     * Created with a null Handler, so onChange runs on whatever thread delivers the notification
     * rather than on a looper.
     */
    private class WorkOrderObserver extends ContentObserver
    {
        WorkOrderObserver(Handler h)
        {
            super(h);
        }

        @Override
        public boolean deliverSelfNotifications()
        {
            // Returning false means changes this observer's own registration reports as self-made
            // are not delivered to it.
            return false;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri)
        {
            Log.d(TAG, "onChange: WorkOrderObserver" + selfChange + " uri = " + uri);

            // May be called from a worker thread, so the UI update runs on the UI thread
            WorkOrderPagerActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Fetches only the two flag columns for this activity's work order; no row
                    // means no access change.
                    Cursor cWorkOrder = getContentResolver().query(
                            EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS,
                            new String[]{
                                    "FIRMADO",
                                    "FINALIZADO"
                            },
                            "_id= ?",
                            new String[]{
                                    String.valueOf(mWorkOrderId)
                            },
                            null);


                    if ((cWorkOrder != null) && cWorkOrder.moveToFirst())
                    {
                        // FIRMADO = 1 takes precedence and closes the work order; otherwise
                        // FINALIZADO = 1 gives EDITABLE, and anything else OPEN.
                        if (cWorkOrder.getInt(cWorkOrder.getColumnIndexOrThrow("FIRMADO")) == 1)
                        {
                            updateEditableActivity(DBCostParts.WorkOrderAccess.CLOSED);
                        }
                        else if (cWorkOrder.getInt(cWorkOrder.getColumnIndexOrThrow("FINALIZADO")) == 1)
                        {
                            updateEditableActivity(DBCostParts.WorkOrderAccess.EDITABLE);
                        }
                        else
                        {
                            updateEditableActivity(DBCostParts.WorkOrderAccess.OPEN);
                        }
                    }

                    // The cursor is closed whether or not a row was found.
                    if (cWorkOrder != null)
                    {
                        cWorkOrder.close();
                    }
                }
            });

            super.onChange(selfChange);
        }
    }

    /**
     * FragmentStatePagerAdapter over a list built beforehand, so getItem returns the same stored
     * instances instead of creating pages on demand, and positions map directly to list indexes.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter
    {
        private List<IPagerFragment> fragments;

        PagerAdapter(FragmentManager fm, List<IPagerFragment> fragments)
        {
            super(fm);
            Log.v(TAG, "PagerAdapter. PagerAdapter()");
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position)
        {
            return (Fragment) this.fragments.get(position);
        }

        /**
         * Gives the same object as getItem through its IPagerFragment interface, so callers can
         * reach updateEditable without casting.
         */
        public IPagerFragment getInterfaceItem(int position)
        {
            return this.fragments.get(position);
        }

        @Override
        public int getCount()
        {
            return this.fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Titles come from each fragment, which initialisePaging set from the string array.
            return this.fragments.get(position).getTitle();
        }
    }
}
