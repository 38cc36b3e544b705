/*
 * Shows the task board of the current project as three action-bar tabs (to-do, doing, done), each
 * hosting a list fragment with a task-count badge, plus an options menu for adding, clearing,
 * rating, settings, syncing and signing in or out. onCreate builds the tabs when a project is
 * selected; adding the selected tab fires onTabSelected, which sets currentListFragment, and
 * onResume later recreates that fragment and refreshes badges and title. While the user is signed
 * in, a broadcast receiver records sync completion times, and handlers started in onStart and
 * cleared in onStop keep requesting syncs and rebuilding the menu. In-app billing is set up
 * asynchronously in onCreate, and its result feeds checkForPro and the purchase flow. Every method
 * relies on the static appState assigned in onCreate.
 */
package com.belnonor.agile.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.widget.CapitalizingTextView;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.belnonor.agile.BadgeFactory;
import com.belnonor.agile.R;
import com.belnonor.agile.Taskler;
import com.belnonor.agile.TasklerApplication;
import com.belnonor.agile.asynctasks.RegisterGcm;
import com.belnonor.agile.billing.IabHelper;
import com.belnonor.agile.billing.IabResult;
import com.belnonor.agile.billing.Inventory;
import com.belnonor.agile.billing.Purchase;
import com.belnonor.agile.fragment.DoingFragment;
import com.belnonor.agile.fragment.DoneFragment;
import com.belnonor.agile.fragment.TaskListFragment;
import com.belnonor.agile.fragment.ToDoFragment;
import com.belnonor.agile.listeners.LogoutListener;
import com.belnonor.agile.observer.TaskListObserver;
import com.belnonor.agile.receivers.TaskWidgetProvider;
import com.belnonor.agile.sync.AccountUtils;
import com.belnonor.agile.utils.CenteredImageSpan;
import com.belnonor.agile.utils.SauceTimeUtils;

import java.lang.reflect.Field;

import org.codechimp.apprater.AppRater;

/**
 * Acts as its own tab listener, so selecting a tab swaps the fragment, and as the
 * connection-failure listener, which only logs.
 */
public class TasklerActivity extends SherlockFragmentActivity implements
		ActionBar.TabListener,
        GoogleApiClient.OnConnectionFailedListener{
	/**
	 * Request codes that onActivityResult uses to tell account-picker results from purchase
	 * results, so they must stay distinct.
	 */
	final static int REQUEST_ACCOUNT_PICKER = 2;
	final static int PURCHASE_FLOW = 3;
	public final static String TAG = "TasklerActivity";

	/**
	 * Assigned in onCreate and read by nearly every other method, so none of them may run before
	 * onCreate.
	 */
	private static TasklerApplication appState;

	/**
	 * Set by onTabSelected and replaced by refreshCurrentFragment; refreshCurrentFragment reads
	 * its class to decide which fragment type to recreate.
	 */
	private TaskListFragment currentListFragment;

    /* request code used to launch sign in Intent */
    private static final int RC_SIGN_IN = 9001;

	/**
	 * One badge per tab, indexed by tab position; filled by initActionBarView and updated by
	 * refreshBadgeViews.
	 */
	private TextView[] badgeViews = new TextView[3];

	/**
	 * Content URIs whose task counts feed the badges, in the same order as the tabs and
	 * badgeViews.
	 */
	private Uri[] tabUris = new Uri[] { Taskler.Tasks.CONTENT_URI_TODO,
	 Taskler.Tasks.CONTENT_URI_DOING, Taskler.Tasks.CONTENT_URI_DONE };

	/**
	 * Created only when the user is signed in during onCreate, so it stays null otherwise.
	 */
	private BroadcastReceiver myReceiver;

	// set by onNewIntent so that onResume switches to the tab requested
	// by the latest intent
	private boolean switchToTab = false;
	/**
	 * A new observer is created in each onResume and unregistered in onPause; onDestroy also uses
	 * it as the condition for its cleanup.
	 */
	private ContentObserver observer;

	/**
	 * Both handlers are built with the activity and run the repeating runnables started in
	 * onStart; onStop clears everything queued on them.
	 */
	final Handler dirtyCheckerHandler = new Handler();
	final Handler timeAgoHandler = new Handler();

	private Runnable dirtyCheckerRunnable;
	private Runnable timeAgoRunnable;

	/**
	 * Set when billing setup finishes, whether or not it succeeded; onResume only checks the
	 * purchase once this is true.
	 */
	private boolean isHelperReady = false;
	private static final String SKU_PRO = "agile_pro_android";
	private static final String developerPayload = "RPX@z)3)eg-*cm;;";
    /**
     * Written from the inventory result in checkForPro, which then rebuilds the menu.
     */
    private boolean isPro = false;

    /**
     * Seeded from appState in onCreate and updated by the sync-done receiver; -1 until a value
     * arrives, and passed to SauceTimeUtils.getTimeAgo for the menu label.
     */
    private long lastSyncedTime = -1;

	/**
	 * Receives an intent while the activity already exists; setIntent makes navigateToTab read
	 * this intent rather than the launching one, and the flag defers the tab switch to the
	 * onResume that follows.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.v(TAG, "on new intent" + intent);
		switchToTab = true;
		setIntent(intent);
	}

	/**
	 * Registering with notifyForDescendants set to true makes changes to any URI under
	 * Tasks.CONTENT_URI reach the observer, including the per-list URIs counted in the badges.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// register a content observer to listen for any change in the task list
		observer = new TaskListObserver(new Handler(Looper.getMainLooper()),
				this);
		this.getContentResolver().registerContentObserver(
				Taskler.Tasks.CONTENT_URI, true, observer);
		// A current project id of 0 means no project is selected, so the user is sent to the
		// project list and this activity finishes.
		if (appState.getCurrentProjectId() == 0) {
			this.navigateProjectsList(true);
		} else {
			if (switchToTab) {
				// switch to the selected tab
				this.navigateToTab();
				this.switchToTab = false;
			}
			// replace fragment
			this.refreshCurrentFragment();
			if (mHelper != null && isHelperReady) {
				this.checkForPro();
			}
		}
	}

	/**
	 * When no project is selected it redirects and returns without building tabs or billing, so
	 * mHelper stays null; otherwise it builds tabs, sets up sync and starts billing setup.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_navigation);
		appState = ((TasklerApplication) getApplication());
		if (appState.getCurrentProjectId() == 0) {
			navigateProjectsList(true);
		} else {
			int selectedTab = 0;
			if (this.getIntent() != null) {
				// selectedTab defaults to the first tab; projectId defaults to the current
				// project, so a missing extra keeps it, and only positive ids change the current
				// project.
				selectedTab = this.getIntent().getIntExtra("selectedTab", 0);
				int projectId = this.getIntent().getIntExtra("projectId",
						appState.getCurrentProjectId());
				if (projectId > 0) {
					appState.setCurrentProject(projectId);
				}
			}
			// Adding the selected tab inside this call triggers onTabSelected, which sets
			// currentListFragment before onResume needs it.
			initActionBarView(selectedTab);

			AppRater.app_launched(this);

			if (appState.isSignedIn()) {
				// The sync authority string here must match the one passed to every requestSync
				// call in this class.
				ContentResolver.setSyncAutomatically(
						appState.getSignedInAccount(),
						"com.belnonor.agile", true);

                this.lastSyncedTime = appState.getLastSyncedClientTime();

				// Stores the "time" extra (-1 when absent) in private preferences with a
				// synchronous commit, then rebuilds the menu so the Last Synced label shows the
				// new value.
				myReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						Log.v(TAG, "onReceive sync:");
                        long time = intent.getLongExtra("time", -1);
                        SharedPreferences sharedPreferences = context.getSharedPreferences(
                                "com.belnonor.taskler", Context.MODE_PRIVATE);
                        sharedPreferences.edit().putLong("CLIENT_SYNCED_TIME", time).commit();

                        lastSyncedTime = time;
                        supportInvalidateOptionsMenu();
					}
				};
				// Only broadcasts carrying exactly this action string reach the receiver.
				registerReceiver(myReceiver, new IntentFilter(
						"come.sauce.agile.action.sync.done"));
			}

			if (appState.isSignedIn()) {
			}

			// The key handed to IabHelper is concatenated from literals and the two helper
			// methods, and the order of the pieces forms the key string.
			String base64EncodedPublicKey = "MIIBI"
					+ "jANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApwVCIF1e1DX1EJhnNe0dD6z"
					+ getSecondBit()+ "YVK82RGveREZrgx2uTixq452tV3"
					+ "TbG0J9VaSDbCyPgPjprA6UYwQAvREBDAEvp5cEuOlXrk9LJp9ydKT3UaJX4WKVs" +
                    "1Piqly+YeuDF9G6Fp31259MEQ74a6CLhy71Lhj"
					+ getLastBit();

			mHelper = new IabHelper(this, base64EncodedPublicKey);

			// enable debug logging (for a production application, you should set this to false).
			mHelper.enableDebugLogging(true);

			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				// Readiness is marked even after a failed setup, so checkForPro is attempted
				// either way and relies on its own error handling.
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
                        Log.d(TAG, "could not setup");
						// Oh noes, there was a problem.
						Log.d(TAG, "Problem setting up In-app Billing: "
								+ result);

					}

					isHelperReady = true;
					checkForPro();
				}
			});
		}
	}

    /**
     * Returns a middle fragment of the public key that onCreate concatenates.
     */
    private String getSecondBit() {
        return "D9Aq3KxAKLh/lwMVMu9Zmu5gOmgqNgjBuvUhKBMb" +
                "GOxpPQlwH4qoIQLEq6U404aVmUD/MbdPnYlaDaqcwElou+/AKfpjICn2n85cyANUNtD8NWdpahdfHt";
    }

    /**
     * Returns the final fragment of the public key that onCreate concatenates.
     */
    private String getLastBit() {
        return "/dI3/9Jnwg9EgbWn+WGPNatXEqB6pwtimoi+lCzne/U" +
                "Fy+q2cF2IxswYrpBjxhOxjkRYLGy" +
                "RwIDAQAB";
    }

    /**
     * Reads the same extras as onCreate from the latest intent, may change the current project,
     * then selects the tab at selectedTab, which fires onTabSelected and swaps the fragment.
     */
    public void navigateToTab() {
		Intent intent = this.getIntent();
		Log.v(TAG, "intent:" + intent);
		int selectedTab = 0;
		if (intent != null) {
			selectedTab = intent.getIntExtra("selectedTab", 0);
			int projectId = intent.getIntExtra("projectId",
					appState.getCurrentProjectId());
			if (projectId > 0) {
				appState.setCurrentProject(projectId);
			}
		}
		Log.v(TAG, "selecting:" + selectedTab);
		Log.v(TAG, "support actionbar tab:"
				+ this.getSupportActionBar().getTabAt(selectedTab));
		this.getSupportActionBar().selectTab(
				this.getSupportActionBar().getTabAt(selectedTab));
	}

	/**
	 * Returns 0, 1 or 2 for the to-do, doing and done tabs.
	 */
	public int getCurrentTabPosition() {
		return this.getSupportActionBar().getSelectedTab().getPosition();
	}

	public int getCurrentTaskType() {
		// 0 is null for task types, and
		// 1 is DB_TASKS_TYPE_TODO
		// 2 is DB_TASKS_TYPE_DOING
		// 3 is DB_TASKS_TYPE_DONE
		// this is why I increase the
		// current position by 1
		return this.getCurrentTabPosition() + 1;
	}

	/**
	 * Builds three tabs whose custom views hold a capitalized title, a spacer and a colored count
	 * badge; the tab at selectedTab is added as selected.
	 */
	private void initActionBarView(int selectedTab) {

		String[] tabnames = new String[] { "To-do", "Doing", "Done" };
		int[] tabBadgeColors = new int[] { R.color.todoBadgeColor,
				R.color.doingBadgeColor, R.color.doneBadgeColor };

		this.getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_TABS);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.setProjectTitle();

		// The loop index addresses tabnames, tabBadgeColors, badgeViews and tabUris together, so
		// all four must keep three entries in the same order.
		for (int i = 0; i < 3; i++) {

			ActionBar.Tab tab = this.getSupportActionBar().newTab();
			tab.setTabListener(this);
			// Passing true selects the tab as it is added, which calls onTabSelected immediately.
			if (i == selectedTab) {
				this.getSupportActionBar().addTab(tab, true);
			} else {
				this.getSupportActionBar().addTab(tab);
			}

			tab.setText(tabnames[i]);

			LinearLayout tabView = (LinearLayout) LayoutInflater.from(this)
					.inflate(R.layout.tab_item, null);
			LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			tabParams.gravity = Gravity.CENTER;
			tabView.setLayoutParams(tabParams);

			tab.setCustomView(tabView);
			tabView.setGravity(Gravity.CENTER);

			// create the capitalizing textview the way the ActionBarSherlock
			// people do it
			CapitalizingTextView titleTextView = new CapitalizingTextView(this,
					null, R.attr.actionBarTabTextStyle);
			LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			titleParams.gravity = Gravity.CENTER;
			titleTextView.setPadding(0, 0, 0, 0);
			titleTextView.setLayoutParams(titleParams);
			titleTextView.setVisibility(View.VISIBLE);
			titleTextView.setTextCompat(tabnames[i]);
			titleTextView.setGravity(Gravity.CENTER);

			tabView.addView(titleTextView);

			LinearLayout.LayoutParams bvParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			bvParams.gravity = Gravity.CENTER;

			TextView badgeView = (TextView) LayoutInflater.from(this).inflate(
					R.layout.badge_text_view, null);

			// Kept so refreshBadgeViews can update this badge without rebuilding the tab.
			badgeViews[i] = badgeView;

			// Concatenating with an empty string turns the integer count into text, for example 4
			// becomes "4".
			badgeView.setText("" + appState.getTaskCount(tabUris[i]));
			badgeView.setVisibility(View.VISIBLE);
			badgeView.setLayoutParams(bvParams);

            Drawable badge = BadgeFactory.getNewBadge(this, tabBadgeColors[i]);

			badgeView.setGravity(Gravity.CENTER);
			badgeView.setBackgroundDrawable(badge);

			// set spacing
			View spacer = new View(this);
			// A 5-pixel-wide view separating the title from the badge.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					5, // width
					LinearLayout.LayoutParams.WRAP_CONTENT);// height
			spacer.setLayoutParams(lp);

			tabView.addView(spacer);
			tabView.addView(badgeView);

			// force the overflow menu even on devices with a hardware menu key
			try {
				// Sets the private static sHasPermanentMenuKey field to false through reflection;
				// if the field is absent the exception is caught and only logged. Being inside the
				// loop, it repeats for each tab with the same result.
				ViewConfiguration config = ViewConfiguration.get(this);
				Field menuKeyField = ViewConfiguration.class
						.getDeclaredField("sHasPermanentMenuKey");
				if (menuKeyField != null) {
					menuKeyField.setAccessible(true);
					menuKeyField.setBoolean(config, false);
				}
			} catch (Exception e) {
				Log.e(TAG, "reflection hack", e);
			}
		}
	}

	/**
	 * Runs again on every supportInvalidateOptionsMenu call (sync receiver, 45-second runnable,
	 * inventory result), so labels such as the last sync time are rebuilt each time.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		Log.v(TAG, "CREATING MENU");

		// New Task
		
		menu.add("New Task")
				.setIcon(R.drawable.ic_add_white_36dp)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					public boolean onMenuItemClick(MenuItem item) {
						// Passes null because addTask ignores its view argument.
						addTask(null);
						return true;
					}
				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// Clear list

		SpannableStringBuilder clearListBuilder = new SpannableStringBuilder(
				"* Delete all tasks in list");

		// The span replaces the leading "*" (characters 0 to 1) with an icon, so the title reads
		// as icon plus text.
		clearListBuilder.setSpan(new CenteredImageSpan(this,
				R.drawable.ic_delete_black_24dp, 1),
				0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		menu.add("Delete all tasks in list")
				.setTitle(clearListBuilder)
				.setIcon(R.drawable.content_remove)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {

						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {

								// Builds projects/<projectId>/<type>; for project 7 on the Doing
								// tab the path ends in "7/doing". Rows are marked isDeleted = 1
								// rather than removed, and the "isDeleted != 1" filter makes the
								// returned count include only newly cleared rows.
								case DialogInterface.BUTTON_POSITIVE:

									Log.v(TAG, "tab position"
											+ getCurrentTabPosition());
									int projectId = appState
											.getCurrentProjectId();
									int tabPosition = getCurrentTabPosition();
									Uri uri = Uri
											.withAppendedPath(
													Taskler.Tasks.CONTENT_URI_PROJECTS,
													String.valueOf(projectId));
									uri = Uri.withAppendedPath(uri,
											getTaskTypeFromTabId(tabPosition));

									ContentValues values = new ContentValues();
									values.put("isDeleted",
											1);

									// this will update all the tasks in the
                                    // selected list
									int objectsDeleted = getContentResolver()
											.update(uri, values,
													"isDeleted != 1", null);

									Log.v(TAG, "objectsDeleted" + objectsDeleted);
									// The toast appears only when at least one task changed, so
									// clearing an empty list stays silent.
									if (objectsDeleted > 0) {
										Toast toast = Toast.makeText(
												TasklerActivity.this,
												"List cleared",
												Toast.LENGTH_SHORT);
										toast.show();
									}

									// refresh the badge counts
									refreshBadgeViews();
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									break;
								}
							}
						};

						AlertDialog.Builder adb = new AlertDialog.Builder(
                                TasklerActivity.this);
						adb.setMessage(
								"Are you sure you want to all tasks in this list?")
								.setPositiveButton("Yes", dialogClickListener)
								.setNegativeButton("No", dialogClickListener)
								.show();

						return true;
					}
				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		// Rate the app

		SpannableStringBuilder rateBuilder = new SpannableStringBuilder(
				"* Rate App");

		rateBuilder.setSpan(new CenteredImageSpan(this,
				R.drawable.ic_star_border_black_24dp),
				0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		menu.add("Rate App").setTitle(rateBuilder)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						AppRater.rateNow(TasklerActivity.this);
						return true;
					}
				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        // Settings


        SpannableStringBuilder settingsBuilder = new SpannableStringBuilder(
                "* Settings");

        settingsBuilder.setSpan(new CenteredImageSpan(this,
                        R.drawable.ic_tune_black_24dp, 1),
                0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        menu.add("Settings").setTitle(settingsBuilder)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        Intent settingsIntent = new Intent(TasklerActivity.this, SettingsActivity.class);
                        TasklerActivity.this.startActivity(settingsIntent);
                        return true;
                    }
                }).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		if (appState.isSignedIn()) {

			// The label is fixed when the menu is built; the 45-second runnable from onStart keeps
			// it current.
			SpannableStringBuilder syncBuilder = new SpannableStringBuilder(
					"* Last Synced "
                            + SauceTimeUtils.getTimeAgo(lastSyncedTime));

			syncBuilder.setSpan(new CenteredImageSpan(this,
							R.drawable.ic_sync_black_24dp, 1),
					0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Manual and expedited extras ask the sync framework to run now for this account
			// instead of waiting for a scheduled sync.
			menu.add("Sync now").setTitle(syncBuilder)
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {

							Bundle settingsBundle = new Bundle();
							settingsBundle.putBoolean(
									ContentResolver.SYNC_EXTRAS_MANUAL, true);
							settingsBundle.putBoolean(
									ContentResolver.SYNC_EXTRAS_EXPEDITED,
									true);
							ContentResolver.requestSync(
									appState.getSignedInAccount(),
									"com.belnonor.agile", settingsBundle);

							Log.v(TAG,
									"MANUALLY REQUESTING SYNC:"
											+ appState.getSignedInAccount());
							return true;
						}
					}).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

			// Shows the account name and requests the same immediate sync as the sync item.
			MenuItem signedInItem = menu.add("Signed in as: "
					+ appState.getSignedInAccount().name);
			signedInItem.setOnMenuItemClickListener(
					new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {

							Bundle settingsBundle = new Bundle();
							settingsBundle.putBoolean(
									ContentResolver.SYNC_EXTRAS_MANUAL, true);
							settingsBundle.putBoolean(
									ContentResolver.SYNC_EXTRAS_EXPEDITED,
									true);
							ContentResolver.requestSync(
									appState.getSignedInAccount(),
									"com.belnonor.agile", settingsBundle);

							Log.v(TAG,
									"MANUALLY REQUESTING SYNC:"
											+ appState.getSignedInAccount());
							return true;
						}
					}).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

			SpannableStringBuilder signOutBuilder = new SpannableStringBuilder(
					"* Sign out");
			signOutBuilder.setSpan(new CenteredImageSpan(this,
							R.drawable.ic_exit_to_app_black_24dp, 1),
					0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			menu.add("Sign out").setTitle(signOutBuilder)
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							// Logout reports back through the listener; the activity then finishes
							// and restarts with its own intent, so onCreate runs again in the
							// signed-out state without the sync receiver.
							appState.logout(new LogoutListener() {
								@Override
								public void onLoggedOut() {
									TasklerActivity.this.finish();
									TasklerActivity.this.startActivity(getIntent().addFlags(
											Intent.FLAG_ACTIVITY_NO_ANIMATION));
								}
							});
							return true;
						}
					}).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		} else if (false) {

				SpannableStringBuilder builder3 = new SpannableStringBuilder("* Enable sync");
				builder3.setSpan(new CenteredImageSpan(this,
						R.drawable.ic_sync_black_24dp, 1),
						0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				menu.add("Go pro")
						.setTitle(builder3)
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {

								View prompt = LayoutInflater.from(TasklerActivity.this)
										.inflate(R.layout.go_pro_modal, null);

								final AlertDialog alertD = new AlertDialog.Builder(TasklerActivity.this).create();
								final Button btn = (Button)prompt.findViewById(R.id.go_pro_button);
								btn.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										if(alertD != null && alertD.isShowing()){
											startPurchaseFlow();
											alertD.dismiss();
											TasklerActivity.this.supportInvalidateOptionsMenu();
										}
									}
								});

								alertD.setView(prompt);

								alertD.show();

								return true;
							}
						}).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		} else {
                // Shown when not signed in; clicking opens the account chooser, and its title is
                // replaced below by an icon span.
                MenuItem signInItem = menu.add("Sign in");
                signInItem.setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                chooseAccount();
                                return true;
                            }
                        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

                SpannableStringBuilder signInBuilder = new SpannableStringBuilder("* Sign in with Google");
                signInBuilder.setSpan(new CenteredImageSpan(this,
                                R.drawable.ic_account_circle_black_24dp, 1),
                        0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                signInItem.setTitle(signInBuilder);

        }

		return true;
	}

	/**
	 * The chosen account comes back through onActivityResult under REQUEST_ACCOUNT_PICKER; if no
	 * activity can handle the chooser intent, the error is only logged.
	 */
	void chooseAccount() {

        try {

			// Use an intent from the credentials to select an account
            startActivityForResult(appState.getCreds().newChooseAccountIntent(),
					REQUEST_ACCOUNT_PICKER);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "couldnt find bullshit", e);
		}
	}

    /**
     * After the account picker it stores the chosen name, creates the sync account, registers for
     * push messages and requests an immediate sync. It then restarts the activity even when the
     * picker was cancelled. Purchase results are handed to mHelper.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.v(TAG, "on activity result request: " + requestCode + " result: "
				+ resultCode + "intent " + intent);
		switch (requestCode) {
		case REQUEST_ACCOUNT_PICKER:

			if (intent != null && intent.getExtras() != null) {
				String authAccount = intent.getExtras().getString(
						AccountManager.KEY_ACCOUNT_NAME);
				// The name is null when the picker returns without a selection, and then nothing
				// is stored.
				if (authAccount != null) {
					appState.setSelectedAccountName(authAccount);
					// got the account, creating the sync account now
					Account account = AccountUtils.CreateSyncAccount(this,
							authAccount);
					Log.v(TAG, "account created:" + account);

					new RegisterGcm(this)
							.execute(appState.getAgileEndpointService());
					Bundle settingsBundle = new Bundle();
					settingsBundle.putBoolean(
							ContentResolver.SYNC_EXTRAS_MANUAL, true);
					settingsBundle.putBoolean(
							ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

					// Syncs whatever account appState now reports as signed in, which follows from
					// the name stored above.
					ContentResolver.requestSync(appState.getSignedInAccount(),
							"com.belnonor.agile", settingsBundle);
				}

			}

			// Restarting with the same intent makes onCreate rerun, so the menu, sync receiver and
			// auto-sync reflect the new sign-in state.
			this.finish();
			this.startActivity(getIntent().addFlags(
					Intent.FLAG_ACTIVITY_NO_ANIMATION));

			break;
		case PURCHASE_FLOW:
			Log.v(TAG, "onactivity result purchase flow");
			if(mHelper != null){

				boolean handlesBoolean = mHelper.handleActivityResult(
						requestCode, resultCode, intent);
				Log.v(TAG, " onactivity result handled boolean s"
								+ handlesBoolean);
			}
			break;
		}
	}

	/**
	 * Only the action-bar home button is handled here; it opens the project list without
	 * finishing, so Back returns to this board. The items added in onCreateOptionsMenu carry their
	 * own click listeners.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;
		if (item != null && item.getItemId() == android.R.id.home) {
            this.navigateProjectsList(false);
			retVal = true;
		}
		return retVal;
	}

	/**
	 * The "type" extra is the tab position plus one, the same mapping as getCurrentTaskType, so a
	 * new task from the Done tab gets type 3.
	 */
	public void addTask(View view) {
		Intent intent = new Intent(this, NewTaskActivity.class);
		intent.putExtra("type", this.getSupportActionBar().getSelectedTab()
				.getPosition() + 1);
		startActivity(intent);
		// This refresh runs before the new task exists; returning here goes through onResume,
		// which refreshes the badges again.
		refreshBadgeViews();
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * Puts a new fragment of the matching type into the container through the transaction the
	 * action bar supplies; a position outside 0 to 2 leaves currentListFragment unchanged.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

		Log.v(TAG, "" + tab.getPosition());
		switch (tab.getPosition()) {
		case 0:
			Log.v(TAG, "swapping fragment out 0");
			ToDoFragment toDoListFragment = new ToDoFragment();

			// Add the fragment to the 'fragment_container' FrameLayout
			ft.replace(R.id.fragment_container, toDoListFragment);

			currentListFragment = toDoListFragment;
			break;
		case 1:
			Log.v(TAG, "swapping fragment out 1");
			DoingFragment doingListFragment = new DoingFragment();
			ft.replace(R.id.fragment_container, doingListFragment);

			currentListFragment = doingListFragment;
			break;
		case 2:
			Log.v(TAG, "swapping fragment out 3");
			DoneFragment doneListFragment = new DoneFragment();
			ft.replace(R.id.fragment_container, doneListFragment);

			currentListFragment = doneListFragment;
			break;
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * Replaces the current list with a new fragment of the same class so it reloads, commits its
	 * own transaction, then refreshes badges and the project title. Any class other than the three
	 * list fragments throws.
	 */
	public void refreshCurrentFragment() {
		TaskListFragment newFragment;

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		if (currentListFragment.getClass().equals(ToDoFragment.class)) {
			newFragment = new ToDoFragment();
		} else if (currentListFragment.getClass().equals(DoingFragment.class)) {
			newFragment = new DoingFragment();
		} else if (currentListFragment.getClass().equals(DoneFragment.class)) {
			newFragment = new DoneFragment();
		} else {
			throw new IllegalArgumentException(
					"the current fragment doesnt exist. wtf");
		}

		// Add the fragment to the 'fragment_container' FrameLayout
		transaction.replace(R.id.fragment_container, newFragment);
		transaction.commit();

		currentListFragment = newFragment;
		refreshBadgeViews();
        this.setProjectTitle();
    }


	/**
	 * With true the activity finishes, so Back from the project list skips this board; with false
	 * it stays on the back stack.
	 */
	public void navigateProjectsList(boolean finishActivity) {
		Log.v(TAG, "navigateProjectsList:" + finishActivity);
		Intent myIntent = new Intent(TasklerActivity.this,
				ProjectListActivity.class);
		TasklerActivity.this.startActivity(myIntent);
		if (finishActivity) {
			TasklerActivity.this.finish();
		}
	}

	/**
	 * Requires initActionBarView to have filled all three badge slots first.
	 */
	public void refreshBadgeViews() {
		for (int i = 0; i < badgeViews.length; i++) {
			badgeViews[i].setText("" + appState.getTaskCount(tabUris[i]));
		}
	}

	/**
	 * The returned segment is the last path part of the clear-list URI; any position other than 0,
	 * 1 or 2 throws.
	 */
	public static String getTaskTypeFromTabId(int tabId) {
		// maps a tab position to the task type path segment
		String retVal;
		switch (tabId) {
		case 0:
			retVal = "todo";
			break;
		case 1:
			retVal = "doing";
			break;
		case 2:
			retVal = "done";
			break;
		default:
			throw new IllegalArgumentException(
					"tab id must be between [0,3}");
		}
		return retVal;
	}

	/**
	 * Every row sets the title, so with several rows the last one wins; with no row the title
	 * stays unchanged. The cursor is closed after the loop.
	 */
	public void setProjectTitle() {
		String[] projection = new String[] { "name" };
		int currentProjectId = appState.getCurrentProjectId();
		Cursor projectCursor = this.getContentResolver().query(
				Taskler.Tasks.getContentUriForProjectWithId(currentProjectId),
				projection, null, null,
				"_id");
		while (projectCursor.moveToNext()) {
			String projectName = projectCursor.getString(0);
			this.getSupportActionBar().setTitle(projectName);
		}
		projectCursor.close();
	}

	/**
	 * Starts the purchase of SKU_PRO under request code PURCHASE_FLOW; the outcome passes through
	 * onActivityResult to mHelper and reaches mPurchaseFinishedListener.
	 */
	public void startPurchaseFlow() {
		if(mHelper != null){
			mHelper.flagEndAsync();
		}
		mHelper.launchPurchaseFlow(this, SKU_PRO, PURCHASE_FLOW,
				mPurchaseFinishedListener, developerPayload);
	}

	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// A failed result is only logged; a successful one shows a long toast pointing the user to
		// sign in.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			if (result.isFailure()) {
				Log.d(TAG, "Error purchasing: " + result);
			} else {
				purchase.getSku().equals(SKU_PRO);
				Toast.makeText(
						TasklerActivity.this,
						"Successful purchase, click the overflow menu to sign in with Google!",
						Toast.LENGTH_LONG).show();
			}

		}
	};

	/**
	 * Queries the purchase inventory asynchronously; on success it sets isPro from whether SKU_PRO
	 * was purchased and rebuilds the menu, and on failure it shows a toast. An
	 * IllegalStateException from starting the query is logged only.
	 */
	public void checkForPro() {

		IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result,
					Inventory inventory) {

				if (result.isFailure()) {
					Log.v(TAG, "checkforpro failure" + result);

					// handle failure
					Toast.makeText(
							TasklerActivity.this,
							"Could not talk to Google Play, please try again",
							Toast.LENGTH_LONG).show();
				} else {

					Log.v(TAG, "checkForPro" + inventory);

					// does the user have the premium upgrade?
					boolean isPRO = inventory.hasPurchase(SKU_PRO);

					Purchase proPurchase = inventory.getPurchase(SKU_PRO);
					Log.v(TAG, " purchase:" + proPurchase);

					isPro = isPRO;

                    supportInvalidateOptionsMenu();
				}
			}
		};

		if (mHelper != null) {
			mHelper.flagEndAsync();
		}
		try {
			mHelper.queryInventoryAsync(mGotInventoryListener);
		} catch (IllegalStateException e) {
			Log.v(TAG, "couldnt communicate with google play", e);
		}
	}

	/**
	 * Created in onCreate only when a project is selected; null before that and after onDestroy.
	 */
	IabHelper mHelper;

	/**
	 * Cleanup runs only when an observer exists, that is after at least one onResume; it
	 * unregisters the sync receiver, disposes the billing helper and updates the home-screen
	 * widgets.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (observer != null) {
			if (myReceiver != null) {
				unregisterReceiver(myReceiver);
			}
			if (mHelper != null) {
				mHelper.dispose();
			}
			mHelper = null;
			TaskWidgetProvider.updateMyWidgets(this, null);
			Log.v(TAG, "onDestroy");
		}
	}

	/**
	 * While signed in, starts two self-reposting loops: every 5000 ms it requests a sync if
	 * appState reports dirty tasks, and every 45000 ms it rebuilds the menu. For example, the
	 * first dirty check runs 5 seconds after onStart.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (appState.isSignedIn()) {
			dirtyCheckerRunnable = new Runnable() {
				public void run() {
					// if there are modified items lets sync the server
					if (appState.hasDirty()) {
						Bundle settingsBundle = new Bundle();
						settingsBundle.putBoolean(
								ContentResolver.SYNC_EXTRAS_MANUAL, true);
						settingsBundle.putBoolean(
								ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
						ContentResolver.requestSync(
								appState.getSignedInAccount(),
								"com.belnonor.agile", settingsBundle);
						Log.v(TAG, " dirty tasks found, requesting sync");
					}
					Log.v(TAG, "done checking for dirty tasks");
					dirtyCheckerHandler.postDelayed(this, 5000);
				}
			};

			dirtyCheckerHandler.postDelayed(dirtyCheckerRunnable, 5000);

			timeAgoRunnable = new Runnable() {
				public void run() {
					// rebuild the menu so the last synced time stays current
                    supportInvalidateOptionsMenu();
					timeAgoHandler
							.postDelayed(this, 45000);
				}
			};

			timeAgoHandler.postDelayed(timeAgoRunnable, 45000);
		}

		Log.v(TAG, "onStart");
	}

	@Override
	public void onStop() {
		super.onStop();
		// Passing null removes every pending callback and message, which stops both loops until
		// onStart posts them again.
		dirtyCheckerHandler.removeCallbacksAndMessages(null);
		timeAgoHandler.removeCallbacksAndMessages(null);
		Log.v(TAG, "onStop");
	}

	/**
	 * Unregisters the observer registered in onResume, so list changes stop reaching it while
	 * paused, and updates the widgets with the latest task state.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (observer != null) {
			this.getContentResolver().unregisterContentObserver(observer);
		}

		TaskWidgetProvider.updateMyWidgets(this, null);

		Log.v(TAG, "onPause");
	}

    /**
     * Only logs the failure.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }

    /**
     * Logs whether sign-in succeeded and, on success, reads the signed-in account from the result.
     */
    private void handleSignInResult(GoogleSignInResult result) {

        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            result.getSignInAccount();
        }
    }
}
