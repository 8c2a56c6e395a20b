/*
 * Binds chat message rows from a cursor to list items, and shows them in reverse cursor order
 * because getView maps each list position to a position counted from the cursor's end. newView
 * inflates a row and stores its views and the cursor's column indices in a holder. bindView then
 * fills in the speaker, time, text, background and delivery check, and rewrites mention keys into
 * participant names as HTML. Speaker names and photos come from a cache keyed by username. On a
 * miss, a pool task queries raw contacts, fills the cache and updates the row only if the row
 * still shows the same cursor position. The cache is written by pool threads and read on the UI
 * thread.
 */
package com.lanlenix.epctrackerapp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Usuario;
import com.lanlenix.epctrackerapp.sqlite.DBParticipantsActivity;
import com.lanlenix.epctrackerapp.sqlite.DBParticipantsIncidence;
import com.lanlenix.epctrackerapp.utils.ContactUtils;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;
import com.lanlenix.epctrackerapp.utils.StringUtils;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatFragmentCursorAdapter extends CursorAdapter {

	private static final String TAG = "ChatFragCursorAdapter";
	
	private final LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Keys are lowercased speaker usernames. Entries marked unknown are not served from the cache,
	 * so each bind of such a speaker runs a new contacts query.
	 */
	private Map<String, MyContact> mCacheImage = new ConcurrentHashMap<String, MyContact>();
	/**
	 * Maps each mention key to the participant text that replaces it in message bodies. It is
	 * loaded once here, and its values go into the HTML without encoding.
	 */
	private final Map<String, String> mColorUsernames;
	private Usuario mMe;

	/*#####################
	## CONSTRUCTOR
	#####################*/
	public ChatFragmentCursorAdapter(Context context, Cursor c, Usuario me, QueuedMessage.RoomType type, Long mIdEntity) {
		super(context, c, 0);
		Log.v(TAG, "ChatFragmentCursorAdapter");
		this.mMe = me;
		this.mInflater = LayoutInflater.from(context);
		this.mContext = context;
		// Every room type other than ACTIVITY reads the mention keys from the incidence
		// participant table.
		if(type == QueuedMessage.RoomType.ACTIVITY)
			this.mColorUsernames = DBParticipantsActivity.getParticipantMentionKeys(mContext, mIdEntity);
		else
			this.mColorUsernames = DBParticipantsIncidence.getParticipantMentionKeys(mContext, mIdEntity);
	}

	/*#####################
	## VIEW HOLDER
	#####################*/
	static class ViewActivityHolder{
		TextView mTvSpeaker;
		ImageView mIvSpeaker;
		ImageView mIvSpeakerDefault;
		TextView mTvTime;
		TextView mTvText;
		ViewSwitcher mSwitcher;
		ViewSwitcher mSwitcherCheck;
		/**
		 * Column indices are resolved once in newView and reused on every bind of this row.
		 */
		int mColSpeaker;
		int mColText;
		int mColMessageType;
		int mColTime;
		int mColSendMessage;
		/**
		 * Cursor position of the latest bind. A background task compares it with the position it
		 * captured, to detect that the row was recycled.
		 */
		int position;
	}

	/*#####################
	## BIND VIEW
	#####################*/
	public void bindView(View v, final Context context, Cursor c) {
		final ViewActivityHolder holder = (ViewActivityHolder) v.getTag();
		final String username = c.getString(holder.mColSpeaker).toLowerCase();
		final int current_position = c.getPosition();

		
		// This stamp is set before any task starts, so tasks begun for an earlier bind of this
		// view see a mismatch and drop their result.
		holder.position = current_position;
		// Clears the previous speaker's photo from a recycled view.
		holder.mIvSpeaker.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.default_profile));

		if(mCacheImage.containsKey(username) && !mCacheImage.get(username).unknown){
			holder.mSwitcher.setInAnimation(null);
			holder.mTvSpeaker.setText(mCacheImage.get(username).profile_name);
			holder.mIvSpeaker.setImageDrawable(mCacheImage.get(username).profile_picture);
			holder.mSwitcher.setDisplayedChild(1);
			holder.mIvSpeaker.setVisibility(View.VISIBLE);
			holder.mIvSpeakerDefault.setVisibility(View.INVISIBLE);
		}
		else{
			holder.mTvSpeaker.setText("");
			holder.mSwitcher.setInAnimation(null);
			// The in-animation is removed so the reset to child 0 happens at once. The fade-in is
			// set only for the later switch to child 1 in onPostExecute.
			holder.mSwitcher.setDisplayedChild(0);
			holder.mSwitcher.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fadein_contact));
			holder.mIvSpeaker.setVisibility(View.INVISIBLE);
			holder.mIvSpeakerDefault.setVisibility(View.VISIBLE);

			//load the speaker's contact picture in the background
			AsyncTask<ViewActivityHolder, Void, Drawable> task = new AsyncTask<ViewActivityHolder, Void, Drawable>(){
				// Cursor position at the time the task was created, fixed for the task's whole
				// life.
				private final int position;
				private ViewActivityHolder v;
				
				{
					position = current_position;
				}
				@Override
				protected Drawable doInBackground(ViewActivityHolder... params) {
					v = params[0];
					// Runs on a pool thread. getPicture stores the cache entry before returning,
					// so onPostExecute can read the name from the cache.
					return getPicture(username);
				}
				@Override
				protected void onPostExecute(Drawable result) {
					super.onPostExecute(result);
					// The result is dropped if the view was rebound meanwhile. It can also be null
					// when the photo could not be decoded.
					if(v.position == position && result != null){
						// For an unknown speaker the label is the localized unknown text plus the
						// username, for example "Unknown (jdoe)".
						if(mCacheImage.get(username) == null || mCacheImage.get(username).unknown)
							v.mTvSpeaker.setText(mContext.getString(R.string.desconocido) + " (" + username + ")");
						else
							v.mTvSpeaker.setText(mCacheImage.get(username).profile_name);
						v.mIvSpeaker.setImageDrawable(result);
						if(v.mSwitcher.getDisplayedChild() == 0){
							v.mSwitcher.setDisplayedChild(1);
							v.mIvSpeaker.setVisibility(View.VISIBLE);
							v.mIvSpeakerDefault.setVisibility(View.INVISIBLE);
						}
					}
				}
			};
			
			// The thread pool lets several rows load their pictures at the same time instead of
			// one after another.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder);
		}

		
		holder.mTvTime.setText(DateFormat.getStringDate(context, c.getString(holder.mColTime), true));
		holder.mTvText.setText(c.getString(holder.mColText));

		
		   
		//message background
		RelativeLayout relLayout = (RelativeLayout) v.findViewById(R.id.chat_fragment_row_layout);
		// The raw column value is compared without regard to case, so the own-message check does
		// not depend on the lowercasing above.
		if(mMe.getUsername().equalsIgnoreCase(c.getString(holder.mColSpeaker))){
			if (holder.mTvText.getText().toString().contains(UtilUsuario.getOwnMentionName(mContext))) {
				relLayout.setBackgroundColor(mContext.getResources().getColor(R.color.background_entity_mention));
			}else{
				relLayout.setBackgroundColor(Color.WHITE);
			}
			

			//delivery check, only shown on own messages
			holder.mSwitcherCheck.setDisplayedChild(c.getInt(holder.mColSendMessage)==0?1:0);
			holder.mSwitcherCheck.setVisibility(View.VISIBLE);
		}
		else{
			if (holder.mTvText.getText().toString().contains(UtilUsuario.getOwnMentionName(mContext))) {
				relLayout.setBackgroundColor(mContext.getResources().getColor(R.color.background_entity_mention));
			}else{
				relLayout.setBackgroundColor(mContext.getResources().getColor(R.color.barLight));
			}
			
			holder.mSwitcherCheck.setVisibility(View.GONE);
			holder.mSwitcherCheck.setVisibility(View.GONE);
		}
		
		//replace mention keys with their formatted participant names
		Pattern pattern = Pattern.compile(StringUtils.join(mColorUsernames.keySet().toArray(), '|', 0, mColorUsernames.keySet().size()));
		String message = holder.mTvText.getText().toString();
        Matcher matcher = pattern.matcher(message);

        StringBuilder temp = new StringBuilder();
        int lastEnd = 0;
        // Example: with the message "hi @ana <3" and the key "@ana", the output is "hi ", then the
        // mapped value, then " &lt;3". The text between matches is HTML-encoded, and the mapped
        // value is not.
        while (matcher.find()) {
        	String uName = mColorUsernames.get(matcher.group(0));
            temp.append(TextUtils.htmlEncode(message.substring(lastEnd, matcher.start())));
            if (uName != null) {
                temp.append(uName);
            } else
                temp.append(TextUtils.htmlEncode(matcher.group(0)));
            lastEnd = matcher.end();
        }
        temp.append(TextUtils.htmlEncode(message.substring(lastEnd)));
        // Replaces the plain text set earlier with the parsed HTML, so the mention text appears
        // with whatever markup the mapped values carry.
        holder.mTvText.setText(Html.fromHtml(temp.toString()));
		
	}
	
	/**
	 * Looks up this app's raw contacts whose SYNC1 equals the username and uses only the first
	 * row. It stores a MyContact in the cache for both found and unmatched users and returns the
	 * entry's picture. That picture is null if readPhoto returns null.
	 */
	private Drawable getPicture(final String profile_name){
		Drawable d = null;
		Cursor c = mContext.getContentResolver().query(
				RawContacts.CONTENT_URI, // from this table
				null, 
				RawContacts.ACCOUNT_TYPE + " = 'com.lanlenix.epctrackerapp' and " + RawContacts.SYNC1 + " = ?", 
				new String[]{profile_name}, 
				null);
		
		if(c != null){
			if(c.moveToFirst()){
				int colIndexContactID = c.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
				String contactID =c.getString(colIndexContactID);
				MyContact myContact = new MyContact();
				if(contactID != null && ContactUtils.getPhotoUri(mContext, Integer.parseInt(contactID))!=null ){
					try {
						Uri pUri = ContactUtils.getPhotoUri(mContext, Integer.parseInt(contactID));
				        if (pUri != null) {
				            d = ContactUtils.readPhoto(mContext, pUri);
				            myContact.profile_picture = d;
				        } else {
				        	myContact.profile_picture = ContextCompat.getDrawable(mContext, R.drawable.default_profile);
				        }
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						myContact.profile_picture = ContextCompat.getDrawable(mContext, R.drawable.default_profile);
					}
				}else {
					myContact.profile_picture = ContextCompat.getDrawable(mContext, R.drawable.default_profile);
				}
				
				// The display name is read from the same first row that supplied the contact id.
				int colIndexProfileName = c.getColumnIndex(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY);
				myContact.profile_name = c.getString(colIndexProfileName);
				myContact.unknown = false;
				mCacheImage.put(profile_name, myContact);
				// The cursor is closed on the found path here and on the not-found path below.
				c.close();
				return myContact.profile_picture;
			}
			c.close();
		}
		
		// A null cursor or no matching row gives an unknown entry with a placeholder picture, and
		// the username stands in as its name.
		MyContact unknown_contact = new MyContact();
		unknown_contact.profile_name = profile_name;
		unknown_contact.profile_picture = ContextCompat.getDrawable(mContext, R.drawable.chat_profile_unknown);
		unknown_contact.unknown = true;
		
		mCacheImage.put(profile_name, unknown_contact);
		return unknown_contact.profile_picture;
	}
	
	/*#####################
	## NEW VIEW
	#####################*/
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = mInflater.inflate(R.layout.chat_fragment_row_layout, parent, false);
		
		ViewActivityHolder holder = new ViewActivityHolder();
		holder.mTvSpeaker = (TextView) v.findViewById(R.id.chat_fragment_speaker);
		holder.mTvTime = (TextView) v.findViewById(R.id.chat_fragment_time);
		holder.mTvText = (TextView) v.findViewById(R.id.chat_fragment_text);
		holder.mIvSpeaker = (ImageView) v.findViewById(R.id.imageView1);
		holder.mIvSpeakerDefault = (ImageView) v.findViewById(R.id.imageViewDefault);
		holder.mSwitcher = (ViewSwitcher) v.findViewById(R.id.switcher_chat);
		holder.mSwitcherCheck = (ViewSwitcher) v.findViewById(R.id.switcher_check);

		
		
		// getColumnIndexOrThrow throws if the cursor lacks a column, so the query must return all
		// five of these names.
		holder.mColSpeaker = cursor.getColumnIndexOrThrow("AUTOR");
		holder.mColText = cursor.getColumnIndexOrThrow("CONTENIDO");
		holder.mColMessageType = cursor.getColumnIndexOrThrow("TIPOMENSAJE");
		holder.mColTime = cursor.getColumnIndexOrThrow("FECHAMENSAJE");
		holder.mColSendMessage = cursor.getColumnIndexOrThrow("CONFIRMADO");
		// bindView reads this tag, so every view it binds must have been built by newView.
		v.setTag(holder);
		return v;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reverses the order. With 10 rows, list position 0 reads cursor row 9, and position 9
		// reads row 0.
		int cursorPosition = getCount() - position - 1;   
		if (!getCursor().moveToPosition(cursorPosition)) {
	          throw new IllegalStateException("couldn't move cursor to position " + position);
	    }
		
		View view;

		// convertView is reused as is. Its tag holder still holds the column indices found when it
		// was created.
		if (convertView == null) {
			view = newView(mContext, getCursor(), parent);
		} else {
			view = convertView;
		}
		bindView(view, mContext, getCursor());
		
		return view;
	}
	

	/**
	 * Cache entry. When unknown is true, no raw contact matched, profile_name holds the username
	 * and bindView queries again on each bind.
	 */
	public static class MyContact{
		String profile_name;
		Drawable profile_picture;
		boolean unknown;
	}

	public Map<String, MyContact> getCacheImage() {
		return mCacheImage;
	}

	public void setCacheImage(Map<String, MyContact> cacheImage) {
		// getPicture writes to whichever map this field holds when it finishes a query. A
		// replacement map is written from pool threads, so it must allow concurrent access.
		mCacheImage = cacheImage;
	}
	


}
