/*
 * Shows and sends the messages of one chat room, either an activity or an incidence, chosen from
 * the hosting activity's intent extras: the room's content URI, its server source id and its room
 * type. onCreate builds the cursor adapter and starts the loader, whose results onLoadFinished
 * swaps into the list before scrolling to move_to_position. A worker thread started in
 * onActivityCreated counts the room's messages and pending ones to derive that position, then, on
 * the UI thread, marks the room read, fills the room name and scrolls. Sending either hands the
 * text to XMPPService when the room has a server id or inserts a dirty local message row, then
 * stores a mention row for each participant whose mention key appears in the text. The flags
 * initial_loading and mLoading, with move_to_position and the saved state, decide when the list
 * jumps to that position.
 */
package com.lanlenix.epctrackerapp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.lanlenix.epctrackerapp.adapter.ChatFragmentCursorAdapter;
import com.lanlenix.epctrackerapp.adapter.MultiAutoCompleteUserCursorAdapter;
import com.lanlenix.epctrackerapp.adapter.MyContact;
import com.lanlenix.epctrackerapp.entities.Usuario;
import com.lanlenix.epctrackerapp.fragment.IPagerFragment;
import com.lanlenix.epctrackerapp.interfaces.IEditableActivity;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.services.XMPPService;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBIncidence;
import com.lanlenix.epctrackerapp.sqlite.DBParticipantsActivity;
import com.lanlenix.epctrackerapp.sqlite.DBParticipantsIncidence;
import com.lanlenix.epctrackerapp.utils.Activities;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.EnumLoaderType;
import com.lanlenix.epctrackerapp.utils.Incidences;
import com.lanlenix.epctrackerapp.utils.QueuedMessage.RoomType;
import com.lanlenix.epctrackerapp.utils.SpaceTokenizer;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ChatFragment extends ListFragment implements IPagerFragment, LoaderManager.LoaderCallbacks<Cursor> {
	//region Variables
	private static final String TAG = "ChatFragment";
	/**
	 * Intent extra key for text placed in the input box when the view is created; a missing extra
	 * gives an empty box.
	 */
	public static final String INITIAL_TEXT = "texto_inicial_a_poner_de_mensaje";
	/**
	 * Intent extra key for the room type; its value, upper-cased, must match a RoomType constant
	 * name or valueOf throws.
	 */
	public static final String TYPE_CHAT = "tipo.de.chat.a.poner";
	/**
	 * Adapter position of the row last long-pressed for the context menu; also written into the
	 * saved state.
	 */
	private int mPosView;
	private String mChatNameTitle = "Chat";
	/**
	 * Server id of the room; while it equals DBActivity.ACTIVITY_NOT_FOUND, messages are stored
	 * locally instead of sent.
	 */
	private long mSource_id;
	/**
	 * Content URI of the room; its last path segment is the local row id used for every
	 * participant, name and mention lookup.
	 */
	private Uri mUriChatID;
	private Button mSendButton;
	/**
	 * True while a restored position is still to be applied; it also stops the scroll listener
	 * from changing transcript mode.
	 */
	private boolean mLoading = false;
    private ChatFragmentCursorAdapter mAdapter;
    private MultiAutoCompleteTextView mText;
    private int total_message_bd;
    private int lastNoreadMessagePosition;
    /**
     * Row to jump to after loading, worked out as total_message_bd minus
     * lastNoreadMessagePosition, e.g. 50 messages with 5 pending gives row 45.
     */
    private int move_to_position;
    private String selectedWords;
    private RoomType chatType;
    /**
     * True on a fresh start until the first visible load has scrolled to move_to_position.
     */
    private boolean initial_loading = false;
    //endregion

	@Override public void onCreate(Bundle savedInstanceState)
	{
		Log.v(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		final Bundle args = getActivity().getIntent().getExtras();
		// The chat URI arrives as a string under the cursor item MIME type key and is parsed once
		// here.
		this.mUriChatID = Uri.parse((String) args.get("vnd.android.cursor.item"));
		this.mSource_id = args.getLong(getString(R.string.sourceId));
		this.chatType = RoomType.valueOf(args.getString(TYPE_CHAT).toUpperCase(Locale.ROOT));
		// A fresh start jumps to the computed row; a recreation restores the position saved by
		// onSaveInstanceState instead.
		if (savedInstanceState == null)
			initial_loading = true;
		else {
			move_to_position = savedInstanceState.getInt(getString(R.string.currentPosition), 0);
			initial_loading = false;
		}

		// Runs after chatType and initial_loading are set, since setAdapter needs both to build
		// the adapter and choose initLoader or restartLoader.
		setAdapter();
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.chat_fragment_menu, menu);
	}

	@Override public boolean onOptionsItemSelected(final MenuItem item)
	{
		Log.v(TAG, "onOptionsItemSelected");


		return super.onOptionsItemSelected(item);


	}

	@Override public void onPause()
	{
		super.onPause();
		Log.v(TAG, "onPause");
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mText.getWindowToken(), 0);
	}

	@Override public void onResume()
	{
		super.onResume();
		Log.v(TAG, "onResume");
	}

	@Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.v(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.chat_fragment_layout, container, false);

		mText = view.findViewById(R.id.multi_auto_edit_chat_input);

		// Prefills the input with the INITIAL_TEXT extra, or an empty string when absent.
		mText.setText(getActivity().getIntent().getExtras().getString(INITIAL_TEXT, ""));
		MultiAutoCompleteUserCursorAdapter autoComleteAdapter;
        // Suggestions come only from the participants of this room, taken from the activity or
        // incidence participant table by the local room id.
        if (chatType == RoomType.ACTIVITY)
		    autoComleteAdapter = new MultiAutoCompleteUserCursorAdapter(getActivity(),
                MyContact.getRawContactCursorForParticipants(getActivity(), DBParticipantsActivity.getParticipantsId(getActivity(), Long.parseLong(mUriChatID.getLastPathSegment()))),
                RoomType.ACTIVITY, Long.parseLong(mUriChatID.getLastPathSegment()));
        else
            autoComleteAdapter = new MultiAutoCompleteUserCursorAdapter(getActivity(),
                MyContact.getRawContactCursorForParticipants(getActivity(), DBParticipantsIncidence.getParticipantsId(getActivity(), Long.parseLong(mUriChatID.getLastPathSegment()))),
                RoomType.INCIDENCE, Long.parseLong(mUriChatID.getLastPathSegment()));

		mText.setAdapter(autoComleteAdapter);
		// add a Space Token
		mText.setTokenizer(new SpaceTokenizer());

        mSendButton = view.findViewById(R.id.button_chat_send_message);
		mSendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// Empty input does nothing, so no blank messages are sent or stored.
				if (!TextUtils.isEmpty(mText.getText())) {
                    // When the text contains the user's own mention name, the room's local mention
                    // counter is raised before sending.
                    if (mText.getText().toString().contains(UtilUsuario.getOwnMentionName(getActivity()))) {
                        if (chatType == RoomType.ACTIVITY)
                            DBActivity.increaseLocalMention(getActivity().getContentResolver(), Long.parseLong(mUriChatID.getLastPathSegment()));
                        else
                            DBIncidence.increaseLocalMention(getActivity().getContentResolver(), Long.parseLong(mUriChatID.getLastPathSegment()));
                    }
					// Must run before the input is cleared, because addChatData reads the message
					// and mentions from mText.
					addChatData();
					mText.setText("");
					// Hide the keyboard in landscape
					if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                        inputManager.hideSoftInputFromWindow(mText.getWindowToken(), 0);
                    }
				}
			}
		});

		mText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			// The keyboard action reuses the send button's path; it reports the event handled only
			// when there is text to send.
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (!TextUtils.isEmpty(mText.getText())) {
					mSendButton.performClick();
					return true;
				}
				return false;
			}
		});

		// Resizing the window keeps the input row above the soft keyboard instead of being
		// covered.
		this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		return view;
	}

	@Override public void onActivityCreated(Bundle savedInstanceState)
	{
	    Log.v(TAG, "onActivityCreated");
        setListAdapter(mAdapter);
        // A restored fragment takes the saved position and sets mLoading so the next load finished
        // jumps to it.
        if (savedInstanceState != null) {
            //Restaurar el estado anterior para obtener la última posición por defecto
            move_to_position = savedInstanceState.getInt(getString(R.string.currentPosition), 0);
            mLoading = true;

        } else {
            initial_loading = true;
        }

        if (getListView() != null) {
            getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {}

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // While a restored position is pending, transcript mode is left alone so the
                    // jump is not overridden.
                    if (!mLoading) {
                        // Keep auto-scrolling only while the last row is fully visible
                        boolean flag = firstVisibleItem + visibleItemCount == totalItemCount && (getListView().getChildAt(visibleItemCount - 1) != null
                                && (getListView().getChildAt(visibleItemCount - 1).getBottom() <= getListView().getHeight()));
                        // At the end, ALWAYS_SCROLL keeps new messages in view; elsewhere
                        // scrolling is turned off so reading older messages is not disturbed.
                        if (flag)
                            getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                        else
                            getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                    }
                }
            }); //End SetOnScrollListener
        }
		registerForContextMenu(getListView());

        // The counts are database queries, so they run off the UI thread; the result feeds the
        // UI-thread block below.
        new Thread(new Runnable() {
            @Override
            public void run() {
                total_message_bd = getAllCountChats();
                lastNoreadMessagePosition = getRemainingChats(); // Numero de mensajes pendientes de leer
                // Example: 120 messages with 8 pending gives move_to_position 112.
                move_to_position = total_message_bd - lastNoreadMessagePosition;

                final FragmentActivity activity = getActivity();
                // The fragment may have been detached while querying; then nothing is updated.
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null)
                            return;
                        // Runs after getRemainingChats has already read the pending count, so the
                        // room is marked read only once that count is captured.
                        resetRemainingChats();
                        fillData(); // Rellenamos el nombre del chat
                        if (getActivity() != null && getActivity().findViewById(R.id.layout_load) != null)
                            if (!mLoading && !initial_loading) {
                                getActivity().findViewById(R.id.layout_load).setVisibility(View.GONE);
                                getActivity().findViewById(R.id.layout_info).setVisibility(View.VISIBLE);
                            }
                        forceUpdateListViewPosition();
                    }
                });
            }
        }).start();


		super.onActivityCreated(savedInstanceState);
	}

    @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.menu_copia_texto, menu);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The tapped position and trimmed row text are kept in fields because
		// onContextItemSelected gets only the menu item.
		mPosView = info.position;
		selectedWords = ((TextView) info.targetView.findViewById(R.id.chat_fragment_text)).getText().toString();
		selectedWords = selectedWords.trim();
		menu.setHeaderTitle(selectedWords);
	}

	@Override public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.copia_texto) {
			ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			// Copies the text captured when the menu opened, with an empty clip label.
			ClipData clip = ClipData.newPlainText("", selectedWords.trim());
			clipboard.setPrimaryClip(clip);
			Toast.makeText(getActivity(), "El texto ha sido copiado en el portapapeles", Toast.LENGTH_LONG).show();
			return true;
		}
		return super.onContextItemSelected(item);

	}

	/**
	 * A null title is reported as an empty string.
	 */
	@Override public String getTitle() { return mChatNameTitle == null ? "" : mChatNameTitle; }

	@Override public void setTitle(final String title)
	{
		mChatNameTitle = title;
	}

	@Override @NonNull public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        Log.v(TAG, "onCreateLoader Chat Id number:" + i);
        final String[] PROJECTION = {

                "MENSAJE._id",
                "MENSAJE.CONTENIDO",
                "MENSAJE.TIPOMENSAJE",
                "MENSAJE.FECHAMENSAJE",
                "MENSAJE.AUTOR",
                "MENSAJE.CONFIRMADO"};
        // Messages are ordered by descending local id.
        String sortOrder = "MENSAJE._id DESC ";
        String selection;

        // On a fresh start the jump row is recomputed from the latest counts each time the loader
        // is created.
        if (initial_loading)
            move_to_position = total_message_bd - lastNoreadMessagePosition;

        switch (chatType) {

            case ACTIVITY:
                // Matches messages by the room's server id or by its local id, so rows stored
                // before the room had a server id are included.
                selection = "(ACTIVIDAD.SOURCEID = MENSAJE.CODACTIVIDAD OR ACTIVIDAD._id = MENSAJE.CODACTIVIDADLOCAL)";

                return new CursorLoader(getActivity(), mUriChatID, PROJECTION, selection, null, sortOrder);
            case INCIDENCE:
                selection = "(INCIDENCIA.SOURCEID = MENSAJE.CODINCIDENCIA OR INCIDENCIA._id = MENSAJE.CODINCIDENCIALOCAL)";
                return new CursorLoader(getActivity(), mUriChatID, PROJECTION, selection, null, sortOrder);

        }
        return null;
    }

	@Override public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data)
	{
		Log.v(TAG, "onLoadFinished");

        if (mAdapter != null) {
            // swapCursor returns the previous cursor, which is closed here so each reload does not
            // leak one.
            final Cursor oldCursor = mAdapter.swapCursor(data);
            if (oldCursor != null && !oldCursor.isClosed())
                oldCursor.close();
        }
        // The jump is applied only when visible and then cleared, so later reloads, such as after
        // sending, do not move the list again.
        if (initial_loading && isVisible()) {
            getListView().setSelectionFromTop(move_to_position, 0);
            initial_loading = false;
        }
        if (mLoading && isVisible()) {
            getListView().setSelectionFromTop(move_to_position, 0);
            mLoading = false;
        }
        // Swaps the loading panel for the info panel once data has arrived.
        if (getActivity() != null && getActivity().findViewById(R.id.layout_load) != null) {
            getActivity().findViewById(R.id.layout_load).setVisibility(View.GONE);
            getActivity().findViewById(R.id.layout_info).setVisibility(View.VISIBLE);
        }
	}

    private void forceUpdateListViewPosition() {
        // Skips the scroll when the fragment has lost its activity.
        if (getActivity() != null && getListView() != null)
            getListView().setSelectionFromTop(move_to_position, 0);
    }

	@Override public void onLoaderReset(@NonNull Loader<Cursor> loader)
	{
		Log.v(TAG, "onLoaderReset");

        if (mAdapter != null) {
            // Releases the adapter's cursor when the loader's data becomes unavailable.
            final Cursor oldCursor = mAdapter.swapCursor(null);
            if (oldCursor != null && !oldCursor.isClosed())
                oldCursor.close();
        }
	}

	@Override public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		Log.v(TAG, "setUserVisibleHint");

		// Hides the keyboard when a shown page is swiped out of view in the pager.
		if (isVisible() && !isVisibleToUser)
			((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mText.getWindowToken(), 0);
	}

	@Override public void updateEditable(boolean isEditable)
	{

	}

	@Override public void setEditableListener(IEditableActivity activity)
	{

	}

	private void setAdapter()
	{
		Log.v(TAG, "setAdapter");

		final Usuario user = UtilUsuario.getUsuario(getActivity());

        Map<String, ChatFragmentCursorAdapter.MyContact> cacheImage = null;

		// A non-empty image cache from the previous adapter is carried over, so contact images are
		// not fetched again.
		if(mAdapter != null && mAdapter.getCacheImage() != null && mAdapter.getCacheImage().size() > 0)
			cacheImage = mAdapter.getCacheImage();

		// Built with a null cursor; rows arrive through onLoadFinished.
		mAdapter = new ChatFragmentCursorAdapter(getActivity(), null, user, chatType, Long.parseLong(mUriChatID.getLastPathSegment()));

		if(cacheImage != null)
			mAdapter.setCacheImage(cacheImage);

        // Load the chat messages from database
        if (initial_loading)
            getActivity().getSupportLoaderManager().initLoader(EnumLoaderType.LOADER_CHAT_FRAGMENT.ordinal(), null, this);
        else
            getActivity().getSupportLoaderManager().restartLoader(EnumLoaderType.LOADER_CHAT_FRAGMENT.ordinal(), null, this);

		this.setListAdapter(mAdapter);
	}

	@Override public void onSaveInstanceState(@NonNull Bundle outState)
	{
        //Guardar la posicion
		outState.putInt(getString(R.string.currentPosition), move_to_position);
		Log.d(TAG, "entra onSaveIns mView = " + mPosView);
        outState.putInt(getString(R.string.viewSelection), mPosView);
		super.onSaveInstanceState(outState);
	}

    public void fillData()
	{
		Log.v(TAG, "fillData");

		// Returns early when not attached, since getActivity would give null.
		if (!isAdded())
			return;
		Uri uri = null;
        String column = null;
		// Reads the room's name column from the activity or incidence table, using the local id in
		// the chat URI.
		switch (chatType) {

			case ACTIVITY:
				column = "NOMBREACTIVIDAD";
				uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, Long.parseLong(mUriChatID.getLastPathSegment()));
				break;
			case INCIDENCE:
				column = "NOMBREINCIDENCIA";
				uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, Long.parseLong(mUriChatID.getLastPathSegment()));
				break;
		}
		final String[] PROJECTION = {
                column
        };
        Cursor c = null;
        try
		{
            // Leaves the title unchanged for a room type other than activity or incidence.
            if (uri == null)
                return;
            c = getActivity().getContentResolver().query(uri, PROJECTION, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    TextView tv = getActivity().findViewById(R.id.activity_name);
                    tv.setText(c.getString(c.getColumnIndexOrThrow(column)));
                }

                c.close();
            }
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
	}

	private int getAllCountChats() {
		int result = 0;
		String column_name, selection;

		// Counts only messages tied to the room by server code; messages linked only by local code
		// are not counted here.
		switch (chatType) {

			case ACTIVITY:
				column_name = "CODACTIVIDAD";
				selection = "ACTIVIDAD.SOURCEID = MENSAJE." + column_name;
				break;
			case INCIDENCE:
				column_name = "CODINCIDENCIA";
				selection = "INCIDENCIA.SOURCEID = MENSAJE." + column_name;
				break;
			default:
				selection = " 1 ";
		}
		Uri uri = mUriChatID;
		final String[] PROJECTION = {"MENSAJE._id"};
		final Context ctx = getActivity();
		if (ctx == null)
			return result;
		Cursor cursor = ctx.getContentResolver().query(uri, PROJECTION, selection, null, null);

		if (cursor != null) {
			// An empty cursor leaves the count at 0, which also makes move_to_position 0 minus the
			// pending count.
			if (cursor.moveToFirst()) result = cursor.getCount();
			cursor.close();
		}
		return result;
	}

	private void addChatData()
	{
		Log.v(TAG, "addChatData");

		// If the chat already has a server id, send it via the XMPPService
		if (mSource_id != DBActivity.ACTIVITY_NOT_FOUND) {
			Intent intent = new Intent(getActivity(), XMPPService.class);
			intent.setAction(getString(R.string.bootAction));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(getString(R.string.actionXMPP), "send");
			intent.putExtra(getString(R.string.message), mText.getText().toString());
			intent.putExtra(getString(R.string.roomId), String.valueOf(mSource_id));
			intent.putExtra(getString(R.string.roomType), chatType.name());
			getActivity().startService(intent);
		} else {
		    String column, column_local;
			// otherwise store the message locally
			switch (chatType) {
				case ACTIVITY:
					column = "CODINCIDENCIALOCAL";
					column_local = "CODACTIVIDADLOCAL";
					break;
				case INCIDENCE:
					column = "CODACTIVIDADLOCAL";
					column_local = "CODINCIDENCIALOCAL";
					break;
				default:
					column_local = null;
					column = null;
			}
			SharedPreferences pref = getActivity().getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
			// The author is company and login joined with a dot, both lower-cased, e.g. "Abc" and
			// "Def" give "abc.def".
			String user = pref.getString(getString(R.string.USER_LOGIN), "").toLowerCase();
			String company = pref.getString(getString(R.string.nombre_empresa_pref), "").toLowerCase();
			ContentValues v = new ContentValues();
			v.put("FECHAMENSAJE", DateFormat.getNow());
			v.put("AUTOR", company + "." + user);
			v.put("CONTENIDO", mText.getText().toString());
			// Stored as unconfirmed and dirty with the placeholder packet id "-".
			v.put("CONFIRMADO", 0);
			v.put("DIRTY", 1);
			v.put("PACKETID", "-");
			v.put(column_local, Long.parseLong(mUriChatID.getLastPathSegment()));
			v.putNull(column);
			// Both server code columns are null because the room has no server id yet.
			v.putNull("CODINCIDENCIA");
			v.putNull("CODACTIVIDAD");
			v.put("TIPOMENSAJE", "mText");
			getActivity().getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_MESSAGE, v);
		}

        Map<String, Long> keyUser = new HashMap<>();
        List<Long> mentionsForeach = new ArrayList<>();
        Map<Long, Pair<String,String>> participantsMap;
        if (chatType == RoomType.ACTIVITY)
            participantsMap = DBParticipantsActivity.getParticipantsIdAndMentionKeys(getActivity(), Long.parseLong(mUriChatID.getLastPathSegment()));
        else
            participantsMap = DBParticipantsIncidence.getParticipantsIdAndMentionKeys(getActivity(), Long.parseLong(mUriChatID.getLastPathSegment()));

        // keyUser maps each mention key back to its participant id; if two participants share a
        // key, only one id is kept.
        for (Long userId: participantsMap.keySet())
            keyUser.put(participantsMap.get(userId).first,userId);
        for (Pair<String,String>mentionKeys: participantsMap.values()) {
            // A plain substring test, so a key such as "@ab" also matches inside "@abc".
            if (mText.getText().toString().contains(mentionKeys.first))
                mentionsForeach.add(keyUser.get(mentionKeys.first));
        }
        // One mention row is inserted per matched participant, dirty and unseen; the room's server
        // code is set only when the room has one.
        for (Long mentionUser: mentionsForeach) {
            ContentValues vMention = new ContentValues();
            vMention.put("USUARIO", mentionUser);
            vMention.put("DIRTY", 1);
            vMention.put("TIPOMENSAJE", chatType == RoomType.ACTIVITY ? "ACTIVITY" : "INCIDENCE");
            if (mSource_id != DBActivity.ACTIVITY_NOT_FOUND)
                vMention.put(chatType == RoomType.ACTIVITY ? "CODACTIVIDAD" : "CODINCIDENCIA", mSource_id);

            vMention.put("BORRADO", 0);
            vMention.put("VISTO", 0);
            getActivity().getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_CHATS,vMention);
		}
	}

    private int getRemainingChats() {
        Uri uri = null;

        switch (chatType) {
            case ACTIVITY:
                uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, Long.parseLong(mUriChatID.getLastPathSegment()));
                break;
            case INCIDENCE:
                uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, Long.parseLong(mUriChatID.getLastPathSegment()));
                break;
        }

        final String[] PROJECTION = {"MENSAJESPENDIENTES"};
        final String column = "MENSAJESPENDIENTES";
        int messagesNumber = 0;
        final Context ctx = getActivity();
        if (ctx == null)
            return messagesNumber;
        // Reads the room's pending message count; a detached fragment or empty result gives 0.
        Cursor c = ctx.getContentResolver().query(uri, PROJECTION, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                messagesNumber = c.getInt(c.getColumnIndexOrThrow(column));
            }
            c.close();
        }
        return messagesNumber;
    }

    private void resetRemainingChats() {
        // Marks both chat messages and pending mentions of this room as read.
        if (chatType == RoomType.ACTIVITY) {
            long activityId = Long.parseLong(mUriChatID.getLastPathSegment());
            Activities.markAsRead(getActivity(), activityId, EnumSet.of(Activities.Module.CHAT, Activities.Module.PENDING_MENTIONS));
        } else if (chatType == RoomType.INCIDENCE){
            long activityId = Long.parseLong(mUriChatID.getLastPathSegment());
            Incidences.markAsRead(getActivity(), activityId, EnumSet.of(Incidences.Module.CHAT, Incidences.Module.PENDING_MENTIONS));
        }
    }

    @Override public void onDestroyView()
    {
        super.onDestroyView();
        // Detaches the adapter from the destroyed list view; the adapter itself stays in mAdapter.
        setListAdapter(null);
    }

    /**
     * Once a server id is set, later sends go through XMPPService instead of being stored locally.
     */
    public void setSourceId(long source_id) {
        this.mSource_id = source_id;
    }
}
