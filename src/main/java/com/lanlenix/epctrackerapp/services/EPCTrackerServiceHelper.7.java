package com.lanlenix.epctrackerapp.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

// Handles the result of each background sync: it retries failed syncs, records
// failure counts, alerts the XMPP service after repeated failures, and broadcasts
// the outcome.
public class EPCTrackerServiceHelper {

	/**
	 * When a flag is set, the next successful result of that sync runs it once more. Project
	 * status sync has no such flag.
	 */
	private static boolean mRetryDepartmentSync = false;
	private static boolean mRetryProjectSync = false;
	private static boolean mRetryMentionSync = false;
	private static boolean mRetryCommentMentionSync = false;
	private static boolean mRetryChatMentionSync = false;
	private static boolean mRetryChatSync = false;
	private static boolean mRetryProjectParticipantSync = false;

	/**
	 * Failures since the last success or the last recorded round of 5. They are static, so all
	 * instances share them, and they restart at 0 in a new process while the stored fail counts in
	 * preferences survive.
	 */
	private static int departmentSyncRetriesInARow = 0;
	private static int projectStatusSyncRetriesInARow = 0;
	private static int projectSyncRetriesInARow = 0;
	private static int mentionSyncRetriesInARow = 0;
	private static int commentMentionSyncRetriesInARow = 0;
	private static int chatMentionSyncRetriesInARow = 0;
	private static int chatSyncRetriesInARow = 0;
	private static int projectParticipantsSyncRetriesInARow = 0;

	private Context mContext;

	/**
	 * Keys of syncs awaiting a result; unlike the counters this list belongs to the instance.
	 */
	private List<String> mPendingRequests = new ArrayList<String>();

	/**
	 * Handles one department sync result. Checks run in order: next page, then success, then
	 * failure counting. Only paths that do not request again reach the broadcast.
	 */
	private void handleDepartmentSyncInfo(int httpResultCode,
			Bundle resultData) {

		Intent original = (Intent) resultData
				.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");

		// A bundle without the original intent is ignored entirely: the pending key stays in the
		// list, no counter changes and nothing is broadcast.
		if (original != null) {

			// Defaults to 0 when the original intent carries no request ID; the broadcast then
			// reports 0.
			long requestID = original.getLongExtra("REQUEST_ID", 0);

			// The key is dropped on every result, including the next-page and retry paths that
			// request again right after.
			mPendingRequests.remove("DEPARTMENT_SYNC");

			SharedPreferences preferences = this.mContext
					.getSharedPreferences(
							mContext.getString(R.string.PREFERENCES_EPCTRACKER),
							Context.MODE_PRIVATE);

			// A next-page result only fetches the following page and returns. Counters and the
			// stored fail count stay as they are and nothing is broadcast, so listeners hear once,
			// after the last page.
			if (httpResultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
				getDepartmentSync();
				return;
			} else {
				// A result code of -1 takes the same path as HTTP_OK: counters reset, retry flag
				// checked, outcome broadcast.
				if (httpResultCode == HttpURLConnection.HTTP_OK
						|| httpResultCode == -1) {

					departmentSyncRetriesInARow = 0;
					// Clearing the stored count on success means the threshold of 10 only counts
					// rounds since the latest success.
					preferences
							.edit()
							.putLong(
									mContext.getString(R.string.dep_syncFail),
									0).apply();

					// Run the sync again if a retry was requested
					if (mRetryDepartmentSync) {
						// Cleared before the new request, so that request's own success does not
						// trigger yet another run. The broadcast below still reports the result
						// that just arrived.
						mRetryDepartmentSync = false;

						getDepartmentSync();

					}

				} else {
					// The sync failed: retry it

					departmentSyncRetriesInARow++;

					// The first four failures request again at once and return without a
					// broadcast. The fifth falls through: listeners get one broadcast carrying the
					// failing code, and this method does not request the sync again, so the next
					// attempt has to start elsewhere.
					if (departmentSyncRetriesInARow == 5) {
						// Too many failed retries in a row: reset the counter
						// and record the failure

						departmentSyncRetriesInARow = 0;

						/*
						 * A department sync failed, notify in preferences
						 */
						preferences
								.edit()
								.putLong(
										mContext.getString(R.string.dep_syncFail),
										preferences
												.getLong(
														mContext.getString(R.string.dep_syncFail),
														0) + 1).apply();

						// apply() updates the in-memory preferences at once and writes to disk
						// later, so this read already sees the count incremented just above.
						// Reaching 10 takes 10 rounds of 5 failures, i.e. 50 failed requests since
						// the last success. The stored count is not reset here, so every later
						// round of 5 failures starts the XMPP service again until a success clears
						// it.
						if (preferences
								.getLong(mContext.getString(R.string.dep_syncFail),
										0) >= 10) {
							// 10 SYNC FAILS IN A ROW
							Intent serviceIntent = new Intent(mContext,
									XMPPService.class);
							serviceIntent.setAction(mContext
									.getString(R.string.bootAction));
							serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							serviceIntent.putExtra(
									mContext.getString(R.string.actionXMPP),
									"error_sync");
							// Sent from every round of 5 failures once the stored count is at 10
							// or more, not only from the first.
							mContext.startService(serviceIntent);

						}
					} else {

						getDepartmentSync();
						return;

					}

				}

			}

			// Sent on success and on the fifth failure in a row; EXTRA_RESULT_CODE tells listeners
			// which, and the type extra names the sync.
			Intent intent = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
			intent.putExtra("EXTRA_REQUEST_ID", requestID);
			intent.putExtra("EXTRA_RESULT_CODE", httpResultCode);
			intent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(),
					TypeBroadCast.SYNC_DEPARTMENTS);
			mContext.sendBroadcast(intent);

		}

		return;
	}

	/**
	 * Same order as handleDepartmentSyncInfo, with its own counter and preference key.
	 */
	private void handleProjectStatusSyncInfo(int httpResultCode,
			Bundle resultData) {

		Intent original = (Intent) resultData
				.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");

		if (original != null) {

			long requestID = original.getLongExtra("REQUEST_ID", 0);

			mPendingRequests.remove("PROJECT_STATUS_SYNC");

			SharedPreferences preferences = this.mContext
					.getSharedPreferences(
							mContext.getString(R.string.PREFERENCES_EPCTRACKER),
							Context.MODE_PRIVATE);

			if (httpResultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
				getProjectStatusSync();
				return;
			} else {
				if (httpResultCode == HttpURLConnection.HTTP_OK
						|| httpResultCode == -1) {

					// A project status success only resets counters; nothing runs again
					// afterwards.
					projectStatusSyncRetriesInARow = 0;
					preferences
							.edit()
							.putLong(
									mContext.getString(R.string.proj_status_syncFail),
									0).apply();

				} else {
					// The sync failed: retry it

					projectStatusSyncRetriesInARow++;

					if (projectStatusSyncRetriesInARow == 5) {
						// Too many failed retries in a row: reset the counter
						// and record the failure

						projectStatusSyncRetriesInARow = 0;

						/*
						 * A project status sync failed, notify in preferences
						 */
						preferences
								.edit()
								.putLong(
										mContext.getString(R.string.proj_status_syncFail),
										preferences
												.getLong(mContext.getString(R.string.proj_status_syncFail),
														0) + 1).apply();

						if (preferences
								.getLong(mContext.getString(R.string.proj_status_syncFail),
										0) >= 10) {
							// 10 SYNC FAILS IN A ROW
							Intent serviceIntent = new Intent(mContext,
									XMPPService.class);
							serviceIntent.setAction(mContext
									.getString(R.string.bootAction));
							serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							serviceIntent.putExtra(
									mContext.getString(R.string.actionXMPP),
									"error_sync");
							mContext.startService(serviceIntent);

						}
					} else {

						getProjectStatusSync();
						return;

					}

				}

			}

			Intent intent = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
			intent.putExtra("EXTRA_REQUEST_ID", requestID);
			intent.putExtra("EXTRA_RESULT_CODE", httpResultCode);
			intent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(),
					TypeBroadCast.SYNC_PROJECT_STATUS);
			mContext.sendBroadcast(intent);

		}

		return;
	}

	/**
	 * Only a failed result, meaning anything other than HTTP_OK or -1, calls logoutFromSystem. A
	 * successful result, or a bundle without the original intent, does nothing further.
	 */
	private void handleLogout(int httpResultCode, Bundle resultData) {

		Intent original = (Intent) resultData
				.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");

		if (original != null) {

			if (httpResultCode != HttpURLConnection.HTTP_OK
					&& httpResultCode != -1) {

				logoutFromSystem();

			}

			return;
		}

	}

	/**
	 * Same flow as handleDepartmentSyncInfo, with its own counter, preference key and retry flag.
	 */
	private void handleProjectParticipantsSyncInfo(int httpResultCode,
			Bundle resultData) {

		Intent original = (Intent) resultData
				.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");

		if (original != null) {

			long requestID = original.getLongExtra("REQUEST_ID", 0);

			mPendingRequests.remove("PROJECT_PARTICIPANTS_SYNC");

			SharedPreferences preferences = this.mContext
					.getSharedPreferences(
							mContext.getString(R.string.PREFERENCES_EPCTRACKER),
							Context.MODE_PRIVATE);

			if (httpResultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
				getProjectParticipantsSync();
				return;
			} else {
				if (httpResultCode == HttpURLConnection.HTTP_OK
						|| httpResultCode == -1) {

					projectParticipantsSyncRetriesInARow = 0;
					preferences
							.edit()
							.putLong(
									mContext.getString(R.string.proj_part_syncFail),
									0).apply();

					// Run the sync again if a retry was requested
					if (mRetryProjectParticipantSync) {
						mRetryProjectParticipantSync = false;

						getProjectParticipantsSync();

					}

				} else {
					// The sync failed: retry it

					projectParticipantsSyncRetriesInARow++;

					// Five failures in a row add one to the stored count; see the department
					// handler for the threshold of 10.
					if (projectParticipantsSyncRetriesInARow == 5) {
						// Too many failed retries in a row: reset the counter
						// and record the failure

						projectParticipantsSyncRetriesInARow = 0;

						/*
						 * A project participants sync failed, notify in
						 * preferences
						 */
						preferences
								.edit()
								.putLong(
										mContext.getString(R.string.proj_part_syncFail),
										preferences
												.getLong(mContext.getString(R.string.proj_part_syncFail),
														0) + 1).apply();

						if (preferences
								.getLong(mContext.getString(R.string.proj_part_syncFail),
										0) >= 10) {
							// 10 SYNC FAILS IN A ROW
							Intent serviceIntent = new Intent(mContext,
									XMPPService.class);
							serviceIntent.setAction(mContext
									.getString(R.string.bootAction));
							serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							serviceIntent.putExtra(
									mContext.getString(R.string.actionXMPP),
									"error_sync");
							mContext.startService(serviceIntent);

						}
					} else {

						getProjectParticipantsSync();
						return;

					}

				}

			}

			Intent intent = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
			intent.putExtra("EXTRA_REQUEST_ID", requestID);
			intent.putExtra("EXTRA_RESULT_CODE", httpResultCode);
			intent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(),
					TypeBroadCast.SYNC_PROJECT_PARTICIPANTS);
			mContext.sendBroadcast(intent);

		}

		return;
	}

	/**
	 * Same flow as handleDepartmentSyncInfo, with its own counter, preference key and retry flag.
	 */
	private void handleMentionsSyncInfo(int httpResultCode, Bundle resultData) {

		Intent original = (Intent) resultData
				.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");

		if (original != null) {

			long requestID = original.getLongExtra("REQUEST_ID", 0);

			mPendingRequests.remove("MENTION_SYNC");

			SharedPreferences preferences = this.mContext
					.getSharedPreferences(
							mContext.getString(R.string.PREFERENCES_EPCTRACKER),
							Context.MODE_PRIVATE);

			if (httpResultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
				getDocumentMentionsSync();
				return;
			} else {
				if (httpResultCode == HttpURLConnection.HTTP_OK
						|| httpResultCode == -1) {

					mentionSyncRetriesInARow = 0;
					preferences
							.edit()
							.putLong(
									mContext.getString(R.string.mention_syncFail),
									0).apply();

					// Run the sync again if a retry was requested
					if (mRetryMentionSync) {
						mRetryMentionSync = false;

						getDocumentMentionsSync();

					}

				} else {
					// The sync failed: retry it

					mentionSyncRetriesInARow++;

					// Five failures in a row add one to the stored count; at 10 or more each
					// further round starts the XMPP service.
					if (mentionSyncRetriesInARow == 5) {
						// Too many failed retries in a row: reset the counter
						// and record the failure

						mentionSyncRetriesInARow = 0;

						/*
						 * A mention sync failed, notify in preferences
						 */
						preferences
								.edit()
								.putLong(
										mContext.getString(R.string.mention_syncFail),
										preferences
												.getLong(mContext.getString(R.string.mention_syncFail),
														0) + 1).apply();

						if (preferences
								.getLong(mContext.getString(R.string.mention_syncFail),
										0) >= 10) {
							// 10 SYNC FAILS IN A ROW
							Intent serviceIntent = new Intent(mContext,
									XMPPService.class);
							serviceIntent.setAction(mContext
									.getString(R.string.bootAction));
							serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							serviceIntent.putExtra(
									mContext.getString(R.string.actionXMPP),
									"error_sync");
							mContext.startService(serviceIntent);

						}
					} else {

						getDocumentMentionsSync();
						return;

					}

				}

			}

			Intent intent = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
			intent.putExtra("EXTRA_REQUEST_ID", requestID);
			intent.putExtra("EXTRA_RESULT_CODE", httpResultCode);
			intent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(),
					TypeBroadCast.SYNC_MENTIONS);
			mContext.sendBroadcast(intent);

		}

		return;

	}

	/**
	 * Same flow as handleDepartmentSyncInfo, with its own counter, preference key and retry flag.
	 */
	private void handleCommentMentionsSyncInfo(int httpResultCode,
			Bundle resultData) {

		Intent original = (Intent) resultData
				.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");

		if (original != null) {

			long requestID = original.getLongExtra("REQUEST_ID", 0);

			mPendingRequests.remove("COMMENT_MENTION_SYNC");

			SharedPreferences preferences = this.mContext
					.getSharedPreferences(
							mContext.getString(R.string.PREFERENCES_EPCTRACKER),
							Context.MODE_PRIVATE);

			if (httpResultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
				getCommentMentionsSync();
				return;
			} else {
				if (httpResultCode == HttpURLConnection.HTTP_OK
						|| httpResultCode == -1) {

					commentMentionSyncRetriesInARow = 0;
					preferences
							.edit()
							.putLong(
									mContext.getString(R.string.comment_mention_syncFail),
									0).apply();

					// Run the sync again if a retry was requested
					if (mRetryCommentMentionSync) {
						mRetryCommentMentionSync = false;

						getCommentMentionsSync();

					}

				} else {
					// The sync failed: retry it

					commentMentionSyncRetriesInARow++;

					// Five failures in a row add one to the stored count; at 10 or more each
					// further round starts the XMPP service.
					if (commentMentionSyncRetriesInARow == 5) {
						// Too many failed retries in a row: reset the counter
						// and record the failure

						commentMentionSyncRetriesInARow = 0;

						/*
						 * A comment mention sync failed, notify in preferences
						 */
						preferences
								.edit()
								.putLong(
										mContext.getString(R.string.comment_mention_syncFail),
										preferences
												.getLong(mContext.getString(R.string.comment_mention_syncFail),
														0) + 1).apply();

						if (preferences
								.getLong(mContext.getString(R.string.comment_mention_syncFail),
										0) >= 10) {
							// 10 SYNC FAILS IN A ROW
							Intent serviceIntent = new Intent(mContext,
									XMPPService.class);
							serviceIntent.setAction(mContext
									.getString(R.string.bootAction));
							serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							serviceIntent.putExtra(
									mContext.getString(R.string.actionXMPP),
									"error_sync");
							mContext.startService(serviceIntent);

						}
					} else {

						getCommentMentionsSync();
						return;

					}

				}

			}

			Intent intent = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
			intent.putExtra("EXTRA_REQUEST_ID", requestID);
			intent.putExtra("EXTRA_RESULT_CODE", httpResultCode);
			intent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(),
					TypeBroadCast.SYNC_COMM_MENTIONS);
			mContext.sendBroadcast(intent);

		}

		return;

	}

	/**
	 * Same flow as handleDepartmentSyncInfo, with its own counter, preference key and retry flag.
	 */
	private void handleChatMentionsSyncInfo(int httpResultCode,
			Bundle resultData) {

		Intent original = (Intent) resultData
				.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");

		if (original != null) {

			long requestID = original.getLongExtra("REQUEST_ID", 0);

			mPendingRequests.remove("CHAT_MENTION_SYNC");

			SharedPreferences preferences = this.mContext
					.getSharedPreferences(
							mContext.getString(R.string.PREFERENCES_EPCTRACKER),
							Context.MODE_PRIVATE);

			if (httpResultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
				getChatMentionsSync();
				return;
			} else {
				if (httpResultCode == HttpURLConnection.HTTP_OK
						|| httpResultCode == -1) {

					chatMentionSyncRetriesInARow = 0;
					preferences
							.edit()
							.putLong(
									mContext.getString(R.string.chat_mention_syncFail),
									0).apply();

					// Run the sync again if a retry was requested
					if (mRetryChatMentionSync) {
						mRetryChatMentionSync = false;

						getChatMentionsSync();

					}

				} else {
					// The sync failed: retry it

					chatMentionSyncRetriesInARow++;

					// Five failures in a row add one to the stored count; at 10 or more each
					// further round starts the XMPP service.
					if (chatMentionSyncRetriesInARow == 5) {
						// Too many failed retries in a row: reset the counter
						// and record the failure

						chatMentionSyncRetriesInARow = 0;

						/*
						 * A chat mention sync failed, notify in preferences
						 */
						preferences
								.edit()
								.putLong(
										mContext.getString(R.string.chat_mention_syncFail),
										preferences
												.getLong(mContext.getString(R.string.chat_mention_syncFail),
														0) + 1).apply();

						if (preferences
								.getLong(mContext.getString(R.string.chat_mention_syncFail),
										0) >= 10) {
							// 10 SYNC FAILS IN A ROW
							Intent serviceIntent = new Intent(mContext,
									XMPPService.class);
							serviceIntent.setAction(mContext
									.getString(R.string.bootAction));
							serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							serviceIntent.putExtra(
									mContext.getString(R.string.actionXMPP),
									"error_sync");
							mContext.startService(serviceIntent);

						}
					} else {

						getChatMentionsSync();
						return;

					}

				}

			}

			Intent intent = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
			intent.putExtra("EXTRA_REQUEST_ID", requestID);
			intent.putExtra("EXTRA_RESULT_CODE", httpResultCode);
			intent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(),
					TypeBroadCast.SYNC_CHAT_MENTIONS);
			mContext.sendBroadcast(intent);

		}

		return;
	}

	/**
	 * Same flow as handleDepartmentSyncInfo, with its own counter, preference key and retry flag.
	 */
	private void handleChatSyncInfo(int httpResultCode, Bundle resultData) {

		Intent original = (Intent) resultData
				.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");

		if (original != null) {

			long requestID = original.getLongExtra("REQUEST_ID", 0);

			mPendingRequests.remove("CHAT_SYNC");

			SharedPreferences preferences = this.mContext
					.getSharedPreferences(
							mContext.getString(R.string.PREFERENCES_EPCTRACKER),
							Context.MODE_PRIVATE);

			if (httpResultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
				getChatSync();
				return;
			} else {
				if (httpResultCode == HttpURLConnection.HTTP_OK
						|| httpResultCode == -1) {

					chatSyncRetriesInARow = 0;
					preferences
							.edit()
							.putLong(
									mContext.getString(R.string.chat_syncFail),
									0).apply();

					// Run the sync again if a retry was requested
					if (mRetryChatSync) {
						mRetryChatSync = false;

						getChatSync();

					}

				} else {
					// The sync failed: retry it

					chatSyncRetriesInARow++;

					// Five failures in a row add one to the stored count; at 10 or more each
					// further round starts the XMPP service.
					if (chatSyncRetriesInARow == 5) {
						// Too many failed retries in a row: reset the counter
						// and record the failure

						chatSyncRetriesInARow = 0;

						/*
						 * A chat sync failed, notify in preferences
						 */
						preferences
								.edit()
								.putLong(
										mContext.getString(R.string.chat_syncFail),
										preferences
												.getLong(mContext.getString(R.string.chat_syncFail),
														0) + 1).apply();

						if (preferences
								.getLong(mContext.getString(R.string.chat_syncFail),
										0) >= 10) {
							// 10 SYNC FAILS IN A ROW
							Intent serviceIntent = new Intent(mContext,
									XMPPService.class);
							serviceIntent.setAction(mContext
									.getString(R.string.bootAction));
							serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							serviceIntent.putExtra(
									mContext.getString(R.string.actionXMPP),
									"error_sync");
							mContext.startService(serviceIntent);

						}
					} else {

						getChatSync();
						return;

					}

				}

			}

			Intent intent = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
			intent.putExtra("EXTRA_REQUEST_ID", requestID);
			intent.putExtra("EXTRA_RESULT_CODE", httpResultCode);
			intent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(),
					TypeBroadCast.SYNC_CHATS);
			mContext.sendBroadcast(intent);

		}

		return;
	}

	private void handleActivityStatusSyncInfo(int httpResultCode,
			Bundle resultData) {

		Intent original = (Intent) resultData
				.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");

		if (original != null) {

			long requestID = original.getLongExtra("REQUEST_ID", 0);

			mPendingRequests.remove("ACTIVITY_STATUS_SYNC");

			SharedPreferences preferences = this.mContext
					.getSharedPreferences(
							mContext.getString(R.string.PREFERENCES_EPCTRACKER),
							Context.MODE_PRIVATE);

			if (httpResultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
				getCommentMentionsSync();
				return;
			} else {
				if (httpResultCode == HttpURLConnection.HTTP_OK
						|| httpResultCode == -1) {

					chatSyncRetriesInARow = 0;
					preferences
							.edit()
							.putLong(
									mContext.getString(R.string.chat_syncFail),
									0).apply();

					// Run the chat sync again if a retry was requested
					if (mRetryChatSync) {
						mRetryChatSync = false;

						getChatSync();

					}

				} else {
					// The sync failed: retry the chat sync

					chatSyncRetriesInARow++;

					if (chatSyncRetriesInARow == 5) {
						// Too many failed retries in a row: reset the counter
						// and record the failure

						chatSyncRetriesInARow = 0;

						/*
						 * Record the failure under the chat sync counter
						 */
						preferences
								.edit()
								.putLong(
										mContext.getString(R.string.chat_syncFail),
										preferences
												.getLong(mContext.getString(R.string.chat_syncFail),
														0) + 1).apply();

						if (preferences
								.getLong(mContext.getString(R.string.chat_syncFail),
										0) >= 10) {
							// 10 SYNC FAILS IN A ROW
							Intent serviceIntent = new Intent(mContext,
									XMPPService.class);
							serviceIntent.setAction(mContext
									.getString(R.string.bootAction));
							serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							serviceIntent.putExtra(
									mContext.getString(R.string.actionXMPP),
									"error_sync");
							mContext.startService(serviceIntent);

						}
					} else {

						getChatSync();
						return;

					}

				}

			}

			Intent intent = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
			intent.putExtra("EXTRA_REQUEST_ID", requestID);
			intent.putExtra("EXTRA_RESULT_CODE", httpResultCode);
			intent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(),
					TypeBroadCast.SYNC_CHATS);
			mContext.sendBroadcast(intent);

		}

		return;
	}

	/**
	 * Same flow as handleDepartmentSyncInfo, with its own counter, preference key and retry flag.
	 */
	private void handleProjectSyncInfo(int httpResultCode, Bundle resultData) {

		Intent original = (Intent) resultData
				.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");

		if (original != null) {

			long requestID = original.getLongExtra("REQUEST_ID", 0);

			mPendingRequests.remove("PROJECT_SYNC");

			SharedPreferences preferences = this.mContext
					.getSharedPreferences(
							mContext.getString(R.string.PREFERENCES_EPCTRACKER),
							Context.MODE_PRIVATE);

			if (httpResultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
				getProjectsSync();
				return;
			} else {
				if (httpResultCode == HttpURLConnection.HTTP_OK
						|| httpResultCode == -1) {

					projectSyncRetriesInARow = 0;
					preferences
							.edit()
							.putLong(
									mContext.getString(R.string.project_syncFail),
									0).apply();

					// Run the sync again if a retry was requested
					if (mRetryProjectSync) {
						mRetryProjectSync = false;

						getProjectsSync();

					}

				} else {
					// The sync failed: retry it

					projectSyncRetriesInARow++;

					// Five failures in a row add one to the stored count; at 10 or more each
					// further round starts the XMPP service.
					if (projectSyncRetriesInARow == 5) {
						// Too many failed retries in a row: reset the counter
						// and record the failure

						projectSyncRetriesInARow = 0;

						/*
						 * A project sync failed, notify in preferences
						 */
						preferences
								.edit()
								.putLong(
										mContext.getString(R.string.project_syncFail),
										preferences
												.getLong(mContext.getString(R.string.project_syncFail),
														0) + 1).apply();

						if (preferences
								.getLong(mContext.getString(R.string.project_syncFail),
										0) >= 10) {
							// 10 SYNC FAILS IN A ROW
							Intent serviceIntent = new Intent(mContext,
									XMPPService.class);
							serviceIntent.setAction(mContext
									.getString(R.string.bootAction));
							serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							serviceIntent.putExtra(
									mContext.getString(R.string.actionXMPP),
									"error_sync");
							mContext.startService(serviceIntent);

						}
					} else {

						getProjectsSync();
						return;

					}

				}

			}

			// Reached only on success or on the fifth failure in a row; a next-page result or an
			// earlier failure returns before this point.
			Intent intent = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
			intent.putExtra("EXTRA_REQUEST_ID", requestID);
			intent.putExtra("EXTRA_RESULT_CODE", httpResultCode);
			intent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(),
					TypeBroadCast.SYNC_PROJECTS);
			mContext.sendBroadcast(intent);

		}

		return;
	}


}
