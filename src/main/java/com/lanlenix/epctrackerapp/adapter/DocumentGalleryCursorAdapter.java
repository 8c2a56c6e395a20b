/*
 * Binds a cursor of document rows to a GridView of tiles that show name, date, author, status
 * overlays and a thumbnail, and tracks a multi-selection with a contextual action mode. getView
 * drives each tile: it moves the cursor, inflates or reuses a view, lets bindView fill it, then on
 * the first call syncs the saved selection against the cursor and wires the row's checkbox.
 * Thumbnails are decoded off the UI thread by ShowImageTask and shared through an LruCache keyed
 * by the file Uri string. Checked ids and positions live in two parallel lists that the checkbox
 * listener, queryUpdatedRows and cleanSelectedItems keep in step; resetFirstView makes the next
 * getView re-sync them.
 */
package com.lanlenix.epctrackerapp.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Usuario;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.sqlite.DBMentionedDocuments;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.DocumentUtils;
import com.lanlenix.epctrackerapp.utils.ImageUtils;
import com.lanlenix.epctrackerapp.widgets.TextoParpadeante;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class DocumentGalleryCursorAdapter extends CursorAdapter {
	
	private static String TAG = "DocGalleryFragCurAdapt";

	/**
	 * Ids of checked rows; kept in step with mPosChecked, which holds the same rows' grid
	 * positions. When non-null they are the caller's own list objects until queryUpdatedRows
	 * replaces mIdChecked with a new list, after which only getCheckedItems returns the current
	 * ids.
	 */
	private ArrayList<Long> mIdChecked = null;
	private ArrayList<Integer> mPosChecked = null;
	
	/**
	 * Current contextual action mode, or null when no selection bar has been started.
	 */
	@SuppressWarnings("rawtypes")
	ActionMode mMode;
	
	/**
	 * True until the first getView after construction or resetFirstView has re-synced the
	 * selection with the cursor.
	 */
	boolean firstGetView = true;
	
    ActionMode.Callback mActivityCallback;

	private final LayoutInflater mInflater;
	private Context mContext;
	private final Usuario mMe;
	/**
	 * Target size handed to ImageUtils.getSmallerBitmap when decoding image thumbnails.
	 */
	private static final int REQUIRED_SIZE = 384;
	/**
	 * Thumbnail cache shared by all tiles and background tasks; its size is counted in kilobytes.
	 */
	private LruCache<String, Bitmap> mMemoryCache;
	
	public DocumentGalleryCursorAdapter(ArrayList<Long> idChecked, ArrayList<Integer> PosChecked, @SuppressWarnings("rawtypes") ActionMode.Callback ActivityCallback, Context context, Cursor cursor, Usuario me) {
		// Flags 0 means the adapter neither auto-requeries nor registers a content observer, so
		// new data arrives only through a new or swapped cursor.
		super(context, cursor, 0);		
		Log.v(TAG, "DocumentGalleryCursorAdapter");
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mActivityCallback = ActivityCallback;
		mIdChecked = idChecked;
		mPosChecked = PosChecked;
		mMe = me;
		
        // Cache budget is one eighth of the heap limit in KB; for a 256 MB limit that is 262144 /
        // 8 = 32768 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        final int cacheSize = maxMemory / 8;
        
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
 
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Weighs each entry in KB to match the budget unit; a 512x512 ARGB_8888 bitmap is
                // 1048576 bytes, so it costs 1024.
                return bitmap.getByteCount() / 1024;
            }
        };
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.document_gallery_fragment_row_layout, parent, false);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The holder is built once per inflated view and reused on recycling; its column indexes
		// come from the cursor seen at that first bind, so later cursors must keep the same
		// columns.
		ViewActivityHolder holder = (ViewActivityHolder) view.getTag();
		if(holder == null) {
            holder = new ViewActivityHolder();
            holder.mTvName = (TextView) view.findViewById(R.id.txt_grid_content);
            holder.mTvAuthor = (TextView) view.findViewById(R.id.txt_author);
            holder.mIVBack = (ImageView) view.findViewById(R.id.img_grid_back);
            holder.mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar_docs);
            holder.mBtnCancelUpload = (Button) view.findViewById(R.id.btn_cancel_upload);
            holder.mBtnCancelDownload = (Button) view.findViewById(R.id.btn_cancel_download);
            holder.mIVFront = (ImageView) view.findViewById(R.id.img_grid_front);
            holder.mCheckSelected = (CheckBox) view.findViewById(R.id.select_document);
            holder.mColName = cursor.getColumnIndexOrThrow("RUTAPREVIEWDOCUMENTO");
            holder.mColDate = cursor.getColumnIndexOrThrow("FECHADOCUMENTO");
            holder.mColNew = cursor.getColumnIndexOrThrow("DOCUNUEVO");
            holder.mColPath = cursor.getColumnIndexOrThrow("RUTADOCUMENTO");
            holder.mColRemotePath = cursor.getColumnIndexOrThrow("RUTAREMOTA");
            holder.mColId = cursor.getColumnIndexOrThrow(BaseColumns._ID);
            holder.mColSending = cursor.getColumnIndexOrThrow("ENVIANDO");
            holder.mColDownloading = cursor.getColumnIndexOrThrow("DESCARGANDO");
            holder.mColPercentage = cursor.getColumnIndexOrThrow("PORCENTAJE");
            holder.mColPendingUpload = cursor.getColumnIndexOrThrow("FLAGPENDIENTESUBIR");
            holder.mColAuthor = cursor.getColumnIndexOrThrow("AUTORDOCUMENTO");
            // Provisional position only; getView overwrites it right after every bind.
            holder.mPosition = cursor.getPosition();
            holder.mAuthorAnimation = new TextoParpadeante(context, holder.mTvAuthor);
            holder.mNameAnimation = new TextoParpadeante(context, holder.mTvName);
            view.setTag(holder);
        }
		
        // The row's id is stored on the button so the shared click logic knows which document to
        // cancel; the selection listener in getView also reads the id from the download button's
        // tag.
        holder.mBtnCancelUpload.setTag(cursor.getLong(holder.mColId));
        holder.mBtnCancelUpload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Long id = (Long)(arg0.getTag());
				// If DocumentUtils reports it could not cancel, the row is reset directly: not
				// sending, 0 percent, flagged pending upload and its remote path cleared.
				if(!DocumentUtils.cancelUploadFile(mContext, id)) {
					ContentValues cv = new ContentValues();
					cv.put("ENVIANDO", 0);
					cv.put("PORCENTAJE", 0);
					cv.put("FLAGPENDIENTESUBIR", 1);
					cv.putNull("RUTAREMOTA");
					mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, cv, BaseColumns._ID + " = ?", new String[] { String.valueOf(id) });
				}
			}
        });
        
        holder.mBtnCancelDownload.setTag(cursor.getLong(holder.mColId));
        holder.mBtnCancelDownload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Long id = (Long)(arg0.getTag());
				// Same fallback for downloads: the row is marked not downloading at 0 percent and
				// its local path is cleared.
				if(!DocumentUtils.cancelDownloadFile(mContext, id)) {
					ContentValues cv = new ContentValues();
					cv.put("DESCARGANDO", 0);
					cv.put("PORCENTAJE", 0);
					cv.putNull("RUTADOCUMENTO");
					mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, cv, BaseColumns._ID + " = ?", new String[] { String.valueOf(id) });
				}
			}
        });
        
        String docName = cursor.getString(holder.mColName);
        holder.mTvName.setText(docName + " \n" + DateFormat.getStringDate(context, cursor.getString(holder.mColDate), true));
        
        // Looks up the author among raw contacts whose SOURCE_ID equals the row's author value and
        // whose account type is the app's; this query runs on every bind.
        Cursor cursorAuthor = mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, ContactsContract.RawContacts.SOURCE_ID + " = ? and " + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?", new String[] {String.valueOf(cursor.getLong(holder.mColAuthor)), "com.lanlenix.epctrackerapp"}, null);
		if(cursorAuthor != null) {
			if(cursorAuthor.getCount() > 0) {
				// Only the first matching contact's primary display name is shown; no match or a
				// null cursor leaves the author blank.
				if(cursorAuthor.moveToNext())
					holder.mTvAuthor.setText(cursorAuthor.getString(cursorAuthor.getColumnIndex(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY)));
				cursorAuthor.close();
			}
			else {
				holder.mTvAuthor.setText("");
				cursorAuthor.close();
			}
		}
		else
			holder.mTvAuthor.setText("");
        
        // Rows in which the current user is mentioned get the highlight colour on both labels;
        // every other row is reset to the normal bar colour so recycled views do not keep an old
        // highlight.
        if(DBMentionedDocuments.isUserMentioned(mContext, mMe.getIdUsuario(), cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)))) {
        	holder.mTvAuthor.setBackgroundColor(mContext.getResources().getColor(R.color.document_mentioned));
        	holder.mTvName.setBackgroundColor(mContext.getResources().getColor(R.color.document_mentioned));
        } else {
        	holder.mTvAuthor.setBackgroundColor(mContext.getResources().getColor(R.color.barLightBorder));
        	holder.mTvName.setBackgroundColor(mContext.getResources().getColor(R.color.barLightBorder));
        }
         
        // Stopping first keeps a recycled view from blinking for a document that is no longer new;
        // only rows whose new flag equals 1 restart the animations.
        holder.mNameAnimation.stopAnimations();
        holder.mAuthorAnimation.stopAnimations();
        if(cursor.getInt(holder.mColNew) == 1) {
        	holder.mNameAnimation.runAnimations();
        	holder.mAuthorAnimation.runAnimations();
        }
        
        // The sending flag is tested before the downloading flag, so a row with both set shows the
        // upload layout. The name is made INVISIBLE rather than GONE so it keeps its space under
        // the progress bar.
        if(cursor.getLong(holder.mColSending) == 1) {
            holder.mProgressBar.setVisibility(View.VISIBLE);
            holder.mBtnCancelUpload.setVisibility(View.VISIBLE);
            holder.mTvName.setVisibility(View.INVISIBLE);
            holder.mBtnCancelDownload.setVisibility(View.GONE);
            holder.mIVFront.setVisibility(View.GONE);
        }
        else if (cursor.getInt(holder.mColDownloading) == 1) {
            holder.mProgressBar.setVisibility(View.VISIBLE);
            holder.mBtnCancelUpload.setVisibility(View.GONE);
            holder.mBtnCancelDownload.setVisibility(View.VISIBLE);
            holder.mIVFront.setVisibility(View.GONE);
            holder.mTvName.setVisibility(View.INVISIBLE);
        }
        else {
            holder.mProgressBar.setVisibility(View.GONE);
            holder.mBtnCancelUpload.setVisibility(View.GONE);
            holder.mBtnCancelDownload.setVisibility(View.GONE);
            holder.mTvName.setVisibility(View.VISIBLE);
            holder.mIVFront.setVisibility(View.VISIBLE);
        }
        
        // Prefers the local path, then the remote one, else "" so extension handling below still
        // has a string.
        String path = "";
        if(cursor.isNull(holder.mColPath)) {
        	if(!cursor.isNull(holder.mColRemotePath))
        		path = cursor.getString(holder.mColRemotePath);
        }
        else
        	path = cursor.getString(holder.mColPath);
        
    	// Takes the text after the last dot, lowercased: "docs/Foto.JPG" gives "jpg". With no dot
    	// lastIndexOf returns -1, so the whole lowercased path becomes the extension and normally
    	// finds no MIME type.
    	String ext = path.toLowerCase().substring(path.lastIndexOf('.') + 1);
    	
    	// Clears images and the task tag left by a previous binding; clearing the tag makes any
    	// task still running for the old row discard its result.
    	holder.mIVFront.setImageDrawable(null);
        holder.mIVBack.setImageDrawable(null);
        holder.mIVBack.setTag(null);
        
        holder.mIVBack.setBackgroundColor(mContext.getResources().getColor(android.R.color.black));
        if(!ext.isEmpty()) {
        	MimeTypeMap mime = MimeTypeMap.getSingleton();
			String type = mime.getMimeTypeFromExtension(ext);
			// Extensions with no known MIME type get the generic file icon.
			if(type == null)
				holder.mIVBack.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file));
			else if (ext.equalsIgnoreCase("3gpp") || !type.contains("video")) {
				if(type.contains("image")) {
					// Image thumbnails need a local file; remote-only images keep the black
					// background and get the pending-download overlay below.
					if(!cursor.isNull(holder.mColPath)) {
						Uri path_fromFile = Uri.fromFile(new File(path));
						ImageView docThumbnail = holder.mIVBack;
						Object[] tab = {path_fromFile, docThumbnail};
						
						ShowImageTask mShowImgTask = new ShowImageTask();
						// Tagging the view with its task lets onPostExecute check that the view
						// still belongs to this bind before drawing.
						docThumbnail.setTag(mShowImgTask);
						mShowImgTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, tab);
					}
				}
				else
					holder.mIVBack.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file));					
			}
			else {
				// Video thumbnails are also built only from a local file.
				if(!cursor.isNull(holder.mColPath)) {
					Uri path_fromFile = Uri.fromFile(new File(path));
					ImageView docThumbnail = holder.mIVBack;
					Object[] tab = {path_fromFile, docThumbnail};
					
					ShowImageTask mShowImgTask = new ShowImageTask();
					docThumbnail.setTag(mShowImgTask);
					mShowImgTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, tab);
					
					// Sets the play drawable on the front image; the overlay block that follows
					// decides whether that image stays visible.
					holder.mIVFront.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_document_play));
				}
			}
        }
        
        // Runs after the status block so its visibility wins: no local file shows the
        // pending-download icon, a local file flagged pending upload but not sending shows the
        // pending-upload icon, and anything else hides the front image.
        if(cursor.isNull(holder.mColPath)) {
			holder.mIVFront.setVisibility(View.VISIBLE);
			holder.mIVFront.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pending_download));
			holder.mIVBack.setVisibility(View.VISIBLE);
		}
		else if(cursor.getInt(holder.mColPendingUpload) == 1 && cursor.getInt(holder.mColSending) == 0) {
			holder.mIVFront.setVisibility(View.VISIBLE);
			holder.mIVFront.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pending_upload));
		}
		else {
			holder.mIVFront.setVisibility(View.GONE);
		}
	}
	
	@Override
    public int getCount() {
      // A null cursor counts as an empty grid instead of failing.
      return (null == getCursor() ? 0 : getCursor().getCount());
    }
	
	@Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view;
        Cursor mCursor = getCursor();
        // Positions outside the cursor's rows fail fast here rather than binding a wrong row.
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        if (convertView == null) {
            view = newView(mContext, getCursor(), parent);
        } else {
            view = convertView;
        }
        
        bindView(view, mContext, getCursor());
        
        // bindView has guaranteed a holder on the tag, and the position stored here is what the
        // checkbox listener and selection lists use.
        final ViewActivityHolder holder = (ViewActivityHolder) view.getTag();
        holder.mPosition = position;
        
        // Lists passed as null are created here, so the lists are non-null from this point on.
        if(mIdChecked == null  || mPosChecked == null) {
            // create item checked arraylist if necessary
            mIdChecked = new ArrayList<Long>();
            mPosChecked = new ArrayList<Integer>();
        }
        
        if(firstGetView) {
        	// The parent must be a GridView; it is cast here and in the checkbox listener.
        	GridView gridView = (GridView) parent;
        	
            queryUpdatedRows(position, gridView);
	        if(mPosChecked.size() > 0) {
	        	// Start action mode
	        	if(mMode == null)
	        		mMode = gridView.startActionMode(mActivityCallback);
	        	
	            // Re-checks the surviving rows in the grid, since queryUpdatedRows unchecked them.
	            for(Integer posChecked:mPosChecked)
	            	gridView.setItemChecked(posChecked, true);
	        	
	        	// Here the title counts the rebuilt positions, while the checkbox listener counts
	        	// the grid's checked items.
	        	mMode.setTitle(mContext.getString(R.string.selected_items, mPosChecked.size()));
	        	firstGetView = false;
	        }
	        else { // Nothing checked
	        	// With nothing left checked the lists are emptied and any open action mode is
	        	// finished; firstGetView is cleared on both branches so the sync runs once.
	        	mIdChecked.clear();
	        	mPosChecked.clear();
	        	if(mMode != null) {
	        		mMode.finish();
	        	}
	        	firstGetView = false;
	        }
        }
        
        // A recycled view shows as checked only when both this row's id and this position are in
        // the selection lists.
        holder.mCheckSelected.setChecked(mIdChecked == null ? false : (mIdChecked.contains(getCursor().getLong(getCursor().getColumnIndexOrThrow(BaseColumns._ID))) && mPosChecked.contains(holder.mPosition)));
        
        holder.mCheckSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
	            GridView gridView = (GridView) parent;
	            if(arg1) {
					// Checking an id already selected changes nothing, which stops duplicates when
					// the listener fires again for the same row.
					if(mIdChecked.contains(holder.mBtnCancelDownload.getTag()))
						return;
					mIdChecked.add((Long)holder.mBtnCancelDownload.getTag());
					mPosChecked.add(Integer.valueOf(holder.mPosition));
	            }
	            else if(mIdChecked.contains((Long)holder.mBtnCancelDownload.getTag())) {
	            	mIdChecked.remove((Long)holder.mBtnCancelDownload.getTag());
	            	// Integer.valueOf makes this call remove(Object), removing the position value
	            	// rather than the element at that index.
	            	mPosChecked.remove(Integer.valueOf(holder.mPosition));
	            }

	            gridView.setItemChecked(holder.mPosition, arg1);
	            
	            if(mMode == null && arg1)
	        		mMode = gridView.startActionMode(mActivityCallback);
	            
	            // An empty selection finishes the bar and nulls the reference, so the next check
	            // starts a fresh mode.
	            if(mIdChecked.size() == 0) {
	            	if(mMode != null)
	                	mMode.finish();
	                mMode = null;
	            }
	            else if(mIdChecked.size() > 0) {
	            	if(mMode == null)
	            		mMode = gridView.startActionMode(mActivityCallback);
	            	
	            	mMode.setTitle(mContext.getString(R.string.selected_items, gridView.getCheckedItemCount()));
	            }
	            // Invalidate lets the callback refresh its menu for the new selection size.
	            if(mMode != null)
	            	mMode.invalidate();
			}
		});
        
        return view;
	}
	
	// Clears the current selection and refreshes the list
	public void cleanSelectedItems() {	    	
		// Assumes mPosChecked is non-null whenever mIdChecked is. The mode reference is dropped
		// without finishing it; notifyDataSetChanged then rebinds rows, and with empty lists every
		// checkbox shows unchecked.
		if(mIdChecked != null) {
	    	mIdChecked.clear();
	    	mPosChecked.clear();
	    	mMode = null;
		}
    	notifyDataSetChanged();
	}
	
	/**
	 * Returns the live list, not a copy, so later selection changes show through it.
	 */
	public List<Long> getCheckedItems() {
        return mIdChecked;	    	
	}
	
	public List<Integer> getCheckedPositionItems() {
        return mPosChecked;	    	
	}
	
	public void closeActionMode() {
		if(mMode != null)
			mMode.finish();
	}
	
	public ActionMode getActionMode() {
		return mMode;
	}
	
	public void resetFirstView() {
		// The next getView will re-sync the selection with the current cursor and restore or close
		// the action mode.
		firstGetView = true;
	}
	
	// Keeps only the checked ids still present in the cursor and rebuilds their positions
	private void queryUpdatedRows(int position, GridView gridView) {
    	// Example: checked ids [7, 3] against rows with ids 3, 5, 7 rebuild ids [3, 7] and
    	// positions [0, 2]; an id no longer in the cursor is dropped.
    	mPosChecked.clear();
    	ArrayList<Long> idChecked = new ArrayList<Long>();
    	if(mIdChecked.size() > 0) {
        	for(int i = 0; i < getCursor().getCount(); i++) {
    			getCursor().moveToPosition(i);
        		if(mIdChecked.contains(getCursor().getLong(getCursor().getColumnIndexOrThrow(BaseColumns._ID)))) {
        			gridView.setItemChecked(i, false);
        			idChecked.add(getCursor().getLong(getCursor().getColumnIndexOrThrow(BaseColumns._ID)));
        			mPosChecked.add(i);
        		}
        	}      	
    	}
    	// Restores the cursor to the row getView is binding, since the loop above moved it.
    	getCursor().moveToPosition(position);
    	
    	mIdChecked = idChecked;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private class ShowImageTask extends AsyncTask<Object, Integer, String>
	{
	    // The view this task draws into, set in doInBackground from the second parameter.
	    private ImageView image_view;
	    
	    @Override
	    
	    protected String doInBackground(Object... obj )
	    {
	        // Expects the parameters as [Uri of a local file, ImageView], the order bindView
	        // passes them in.
	        Uri pathImg = (Uri) obj[0];
	        image_view = (ImageView) obj[1];
	        Bitmap imageBitmap = null;
	        try
	        {
	        	if(pathImg != null) {
	        		// A cached bitmap skips decoding; the result reaches onPostExecute only
	        		// through the cache, keyed by the Uri string.
	        		imageBitmap = getBitmapFromMemCache(pathImg.toString());
	        		if(imageBitmap == null) {
	            		String ext = pathImg.toString().toLowerCase().substring(pathImg.toString().lastIndexOf('.') + 1);
	            		if(!ext.isEmpty()) {
	            			MimeTypeMap mime = MimeTypeMap.getSingleton();
	            			String type = mime.getMimeTypeFromExtension(ext);
	            			// An unknown MIME type returns null, which makes onPostExecute hide
	            			// the view.
	            			if(type == null)
	            				return null;
	            			else if(type.contains("video")) {
	            				imageBitmap = ThumbnailUtils.createVideoThumbnail(pathImg.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
	            			}
	            			else if (type.contains("image")) {
	            				imageBitmap = ImageUtils.getSmallerBitmap(REQUIRED_SIZE, mContext, pathImg);
	            			}
	            		}
	            		// Only non-null bitmaps are stored, so a failed decode leaves no entry and
	            		// shows as a black background.
	            		addBitmapToMemoryCache(pathImg.toString(), imageBitmap);
	        		}
	            }
	        }
	        catch (FileNotFoundException e)
	        {
	            // A missing file is only logged; the path is still returned and the cache miss is
	            // handled in onPostExecute.
	            e.printStackTrace();
	        }
	        return pathImg != null ? pathImg.toString() : null; 
	    }

	    @Override
	    protected void onPostExecute( String pathImg )
	    {
            // Skips drawing when the view has been rebound since this task started, because
            // bindView retagged it with a newer task or null.
            if(image_view != null && image_view.getTag() == this) {
                if(pathImg != null) {
                    Bitmap result = getBitmapFromMemCache(pathImg);
                    if(result == null) {
                        image_view.setBackgroundColor(mContext.getResources().getColor(android.R.color.black));
                    }
                    else {
                        image_view.setImageBitmap(result);
                    }
                    image_view.setVisibility(View.VISIBLE);
                }
                else
                    image_view.setVisibility(View.GONE);
            }
	    }

	    @Override
	    protected void onProgressUpdate( Integer... values )
	    { 

	    }
	}
	
    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // LruCache rejects null values, and an existing entry is kept so a second task for the
        // same file does not replace it.
        if (getBitmapFromMemCache(key) == null && bitmap != null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    private Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

	/**
	 * Per-view cache of child views, cursor column indexes, blink animations and the row position
	 * last set by getView.
	 */
	public static class ViewActivityHolder {
        TextView mTvName;
        TextView mTvAuthor;
        ImageView mIVBack;
        ProgressBar mProgressBar;
        Button mBtnCancelUpload;
        Button mBtnCancelDownload;
        ImageView mIVFront;
        CheckBox mCheckSelected;
        int mColName;
        int mColDate;
        int mColNew;
        int mColPath;
        int mColPercentage;
        int mColSending;
        int mColDownloading;
        int mColRemotePath;
        int mColId;
        int mColPendingUpload;
        TextoParpadeante mAuthorAnimation;
        TextoParpadeante mNameAnimation;
        int mPosition;
        int mColAuthor;
	}
}
