/*
 * Lets the user write or edit a rich-text comment on an activity or an incidence, then stores it
 * through the app's content provider. onCreate reads the intent extras that choose the item type,
 * the local entity id, an optional comment id and its HTML, and attaches to the editor a mention
 * adapter built from the entity's participants. onResume then loads the draft into the editor.
 * Leaving, discarding, clearing and saving each go through a confirmation dialog, and the dialog
 * visibility flags are saved in onSaveInstanceState and rebuilt in onCreate. A confirmed save
 * stores the text with mention keys replaced, adjusts the user's own mention counter, reconciles
 * the per-user mention rows and requests syncs, then finishes or opens the comment list.
 */
package com.lanlenix.epctrackerapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.lanlenix.epctrackerapp.adapter.MultiAutoCompleteUserCursorAdapter;
import com.lanlenix.epctrackerapp.adapter.MyContact;
import com.lanlenix.epctrackerapp.entities.Usuario;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.services.EPCTrackerServiceHelper;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBActivityComment;
import com.lanlenix.epctrackerapp.sqlite.DBIncidence;
import com.lanlenix.epctrackerapp.sqlite.DBIncidenceComment;
import com.lanlenix.epctrackerapp.sqlite.DBMentionedComments;
import com.lanlenix.epctrackerapp.sqlite.DBParticipantsActivity;
import com.lanlenix.epctrackerapp.sqlite.DBParticipantsIncidence;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.FragmentUtils;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;
import com.lanlenix.epctrackerapp.utils.StringUtils;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;
import com.lanlenix.epctrackerapp.widgets.RichEditText;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewCommentActivity extends Activity implements View.OnClickListener {
    static final private String TAG = "NewCommentActivity";
    /**
     * Present only when an existing comment is edited. Its value is the row id used in the
     * update's selection, and it is also parsed as the id returned by the save methods.
     */
    public static final String COMMENT_ID = "id_del_comentario_que_se_quiere_modificar";
    /**
     * Initial HTML of the comment being edited. The same key is reused as the Bundle key under
     * which onSaveInstanceState stores the current draft.
     */
    public static final String COMMENT_HTML = "texto_html_que_habia_escrito_el_usuario";
    /**
     * When true, a confirmed save opens ActivityPagerActivity on its comments page instead of only
     * finishing.
     */
    public static final String FROM_SHARED = "true_o_false_si_viene_de_compartir_texto";
    /**
     * This key and the next give the entity's local and server ids. Both are read with a default
     * of -1 and are used only to build the intent for the comments list after a shared-text save.
     */
    public static final String FROM_SHARED_ID_LOCAL = "ID_LOCAL_de_la_actividad_incidencia";
    public static final String FROM_SHARED_SOURCE_ID = "ID_SERVIDOR_de_la_actividad_incidencia";
    public static int RC_MANDATORY_COMMENT = 74;

    /**
     * Every use parses this with Long.parseLong, so the extra must be present and numeric. A null
     * or non-numeric value makes onCreate throw NumberFormatException when it builds the adapter.
     */
    private String mIdEntityLocal;         // Id entidad local
    /**
     * Null means a new comment row is inserted. Otherwise the row with this id is updated, and the
     * mention diff starts from the mentions found in html_initial_comment.
     */
    private String idComment;            // Id del comentario que se modifica
    /**
     * HTML that onResume puts into an empty editor: the intent's HTML at first, and the saved
     * draft after recreation.
     */
    private String html_comment = "";        // Comentario en html
    /**
     * Baseline HTML, set to the empty string when the extra is absent. The back key and the menu
     * compare the editor's HTML against it to detect unsaved changes, and the mention logic
     * compares against it as the earlier text.
     */
    private String html_initial_comment;

    private long source_id;   // Source Id entidad
    private long id_local;    // Id local entidad
    private QueuedMessage.RoomType mItemType;   // Tipo de comentario (actividad o incidencia)
    private boolean mFromShared;

    /**
     * Each dialog has a flag that is set true when the dialog is built and false when one of its
     * buttons is pressed. onSaveInstanceState keeps a flag only while its dialog is also showing,
     * so onCreate reopens the dialogs that were open.
     */
    private Dialog mMarkedSendCommentDialog; // Dialog de comentario actividad
    private boolean mShowSendCommentDialog;
    private Dialog mMarkedCancelCommentDialog; // Dialog de cancelar comentario actividad
    private boolean mShowCancelCommentDialog;
    private Dialog mMarkedClearCommentDialog; // Dialog de borrar comentario actividad
    private boolean mShowClearCommentDialog;

    private RichEditText mEditCommentContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_comment_layout);
        Intent intent = getIntent();

        // Everything depends on the item type extra. Without it, the screen sets RESULT_CANCELED,
        // shows an error toast and finishes.
        String itemType = intent.getStringExtra(this.getString(R.string.itemType));

        if (itemType != null) {
            // The value is uppercased with Locale.ROOT so the device locale cannot change the
            // letters before the lookup. A name that matches no RoomType constant makes valueOf
            // throw IllegalArgumentException.
            mItemType = QueuedMessage.RoomType.valueOf(itemType.toUpperCase(Locale.ROOT));
            mFromShared = getIntent().getBooleanExtra(FROM_SHARED, false);   // Viene de compartir texto
            id_local = getIntent().getLongExtra(FROM_SHARED_ID_LOCAL, -1);  // ID_LOCAL de la actividad/incidencia
            source_id = getIntent().getLongExtra(FROM_SHARED_SOURCE_ID, -1);  // ID_SERVIDOR de la actividad/incidencia
            Log.v(TAG, "SOURCE ID = " + source_id);
            idComment = intent.getStringExtra(COMMENT_ID);
            html_initial_comment = intent.getStringExtra(COMMENT_HTML);   // Texto que se desea modificar
            html_comment = html_initial_comment;
            // A missing COMMENT_HTML extra, as for a new comment, becomes the empty string. Later
            // equals and contains calls on the baseline therefore work on a non-null value.
            if (html_comment == null) {
                html_initial_comment = "";
                html_comment = "";
            }
            mIdEntityLocal = intent.getStringExtra(ContentResolver.CURSOR_ITEM_BASE_TYPE);
            Log.d(TAG, "onCreate saveInstance = " + (savedInstanceState == null ? "null" : "NO null"));

            // On recreation, reopen every confirmation dialog whose flag was saved as true. The
            // editor field is assigned just below, before any button of these dialogs can be
            // pressed.
            if (savedInstanceState != null) {
                if (savedInstanceState.getBoolean(getString(R.string.show_sendComment_dialog))) {
                    Log.d(TAG, "onCreate saveInstance showSend = " + savedInstanceState.getBoolean(getString(R.string.show_sendComment_dialog)));
                    createSendNewCommentDialog();
                }
                if (savedInstanceState.getBoolean(getString(R.string.show_cancelComment_dialog))) {
                    Log.d(TAG, "onCreate saveInstance showCancel = " + savedInstanceState.getBoolean(getString(R.string.show_cancelComment_dialog)));
                    createCancelNewCommentDialog();
                }
                if (savedInstanceState.getBoolean(getString(R.string.show_clearComment_dialog))) {
                    createClearCommentDialog();
                }
                // After recreation, html_comment holds the draft saved before. onResume loads it,
                // while the back key still compares against html_initial_comment.
                html_comment = savedInstanceState.getString(COMMENT_HTML, "");
            }

            mEditCommentContent = (RichEditText) findViewById(R.id.RichEditText);

            MultiAutoCompleteUserCursorAdapter pequenio;

            // The adapter gets a contact cursor for the participant ids taken from the participant
            // table that matches mItemType, together with the same local entity id.
            if (mItemType == QueuedMessage.RoomType.ACTIVITY) {
                pequenio = new MultiAutoCompleteUserCursorAdapter(this,
                        MyContact.getRawContactCursorForParticipants(this, DBParticipantsActivity.getParticipantsId(this, Long.parseLong(mIdEntityLocal))),
                        QueuedMessage.RoomType.ACTIVITY,
                        Long.parseLong(mIdEntityLocal));
            } else {
                pequenio = new MultiAutoCompleteUserCursorAdapter(this,
                        MyContact.getRawContactCursorForParticipants(this, DBParticipantsIncidence.getParticipantsId(this, Long.parseLong(mIdEntityLocal))),
                        QueuedMessage.RoomType.INCIDENCE,
                        Long.parseLong(mIdEntityLocal));
            }

            mEditCommentContent.setAdapter(pequenio);
        } else {
            // Report cancellation to the caller before finishing. The return skips the rest of
            // onCreate, so mEditCommentContent is never used in this path.
            setResult(Activity.RESULT_CANCELED);

            Toast toast = Toast.makeText(this, getString(R.string.error_intent_message), Toast.LENGTH_LONG);
            toast.show();

            finish();
            return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
        // The editor is configured on every resume: it becomes multi-line with at least five
        // lines, and the bold, italics and clear buttons are attached. The clear button is passed
        // with this activity, whose onClick opens the clear confirmation.
        mEditCommentContent.setSingleLine(false);
        mEditCommentContent.setMinLines(5);

        mEditCommentContent.addToogleButton(findViewById(R.id.BoldButton));
        mEditCommentContent.addToogleButton(findViewById(R.id.ItalicsButton));
        mEditCommentContent.setClearButton(findViewById(R.id.ClearButton), this);

        // Only an empty editor is filled, so text already typed is not replaced when the activity
        // comes back from a pause.
        if (TextUtils.isEmpty(mEditCommentContent.getText()))
            mEditCommentContent.setTextHTML(html_comment);
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        Log.v(TAG, "onKeyDown");
        // Back with unchanged HTML only sets RESULT_CANCELED, while changed HTML opens the discard
        // dialog. Other keys also set RESULT_CANCELED. In every case the call then goes on to
        // super.onKeyDown.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (html_initial_comment.equals(mEditCommentContent.getTextHTML())) {
                setResult(Activity.RESULT_CANCELED);
            } else {
                createCancelNewCommentDialog();
            }
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.v(TAG, "onCreateOptionsMenu");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_comment_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(TAG, "onOptionsItemSelected");
        // With unchanged text, any menu item closes the screen without asking. With changed text,
        // cancel asks whether to discard, and accept hides the soft keyboard before asking whether
        // to save.
        if (html_initial_comment.equals(mEditCommentContent.getTextHTML())) {
            finish();
        } else {
            // Handle item selection
            switch (item.getItemId()) {
                case R.id.cancel_new_comment_activity_item:
                    createCancelNewCommentDialog();
                    break;
                case R.id.accept_new_comment_activity_item:
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditCommentContent.getWindowToken(), 0);
                    createSendNewCommentDialog();
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Notificar al usuario sobre cierre de la ventana con coment. sin guardar
     */
    private void createCancelNewCommentDialog() {
        // The flag is set before the dialog is shown so that onSaveInstanceState can record it.
        // Both buttons reset it.
        mShowCancelCommentDialog = true;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.ask_leave_activity_comment);
        // setCancelable(false) stops the back key from dismissing the dialog.
        // setCanceledOnTouchOutside(true) below still lets an outside tap dismiss it without
        // clearing the flag, which is why onSaveInstanceState also checks isShowing.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining only closes the dialog and keeps the editor content and the screen as
                // they are.
                mShowCancelCommentDialog = false;
                Log.d(TAG, "onOptionsItemSelected NO createCancelNewCommentDialog = false");
                dialog.cancel();
            }
        });
        alertDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mShowCancelCommentDialog = false;
                        Log.d(TAG, "onOptionsItemSelected YES createCancelNewCommentDialog = false");
                        // Confirmed discard: nothing is written, and the caller sees
                        // RESULT_CANCELED.
                        setResult(Activity.RESULT_CANCELED);
                        mFromShared = false;    // No abrimos actividadPagerActivity
                        finish();
                    }
                }
        );
        Log.d(TAG, "onOptionsItemSelected createCancelNewCommentDialog = " + mShowCancelCommentDialog);
        mMarkedCancelCommentDialog = alertDialogBuilder.create();
        mMarkedCancelCommentDialog.setCanceledOnTouchOutside(true);
        mMarkedCancelCommentDialog.show();
    }

    /**
     * Notificar al usuario sobre borrar el comentario actividad
     */
    private void createClearCommentDialog() {
        // Same flag and dismissal rules as the discard dialog.
        mShowClearCommentDialog = true;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.ask_clear_activity_comment);
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mShowClearCommentDialog = false;
                dialog.cancel();
            }
        }
        );

        alertDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mShowClearCommentDialog = false;
                        // Confirming clears the editor through clearRichEdit. Nothing is saved,
                        // and the screen stays open, so the user can keep typing or leave.
                        mEditCommentContent.clearRichEdit();
                    }
                }
        );
        mMarkedClearCommentDialog = alertDialogBuilder.create();
        mMarkedClearCommentDialog.setCanceledOnTouchOutside(true);
        mMarkedClearCommentDialog.show();
    }

    /**
     * Notificar al usuario sobre envío de comentario
     */
    private void createSendNewCommentDialog() {
        // Same flag and dismissal rules as the other dialogs. The positive button does the whole
        // save path, including navigation.
        mShowSendCommentDialog = true;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.ask_save_activity_comment);
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mShowSendCommentDialog = false;
                dialog.cancel();
            }
        }
        );

        alertDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Guardar el comentario de actividad/incidencia
                        long idRC;
                        // An empty HTML body skips both saving and the mention updates. The
                        // navigation and finish below still run.
                        if (mEditCommentContent.getTextHTML().length() > 0) {
                            switch (mItemType) {
                                // The save returns the local id of the inserted or updated comment
                                // row. The mention reconciliation then uses that id to find or
                                // create the mention rows.
                                case ACTIVITY:
                                    mShowSendCommentDialog = false;
                                    idRC = saveActivityComment();

                                    // The own mention counter is incremented when the user's
                                    // mention name is in the new plain text but was absent from
                                    // the initial HTML. It is decremented when the name was in the
                                    // initial HTML and is gone now. If the name is present in both
                                    // texts, or absent from both, the counter is left as it is.
                                    if (mEditCommentContent.getText().toString().contains(UtilUsuario.getOwnMentionName(NewCommentActivity.this)) &&
                                            (html_initial_comment == null || !html_initial_comment.contains(UtilUsuario.getOwnMentionName(NewCommentActivity.this)))) {
                                        //Incrementar menciones del usuario para el grupo de trabajo
                                        DBActivity.increaseLocalMention(getContentResolver(), Long.parseLong(mIdEntityLocal));
                                    } else if (!mEditCommentContent.getText().toString().contains(UtilUsuario.getOwnMentionName(NewCommentActivity.this)) &&
                                            html_initial_comment != null && html_initial_comment.contains(UtilUsuario.getOwnMentionName(NewCommentActivity.this))) {
                                        //Decrementar menciones del usuario para el grupo de trabajo
                                        DBActivity.decreaseLocalMention(getContentResolver(), Long.parseLong(mIdEntityLocal));
                                    }
                                    updateGlobalCommentMentions(idRC);
                                    break;
                                // Same steps as the activity case, against the incidence tables
                                // and the incidence mention counter.
                                case INCIDENCE:
                                    mShowSendCommentDialog = false;
                                    idRC = saveIncidenceComment();

                                    if (mEditCommentContent.getText().toString().contains(UtilUsuario.getOwnMentionName(NewCommentActivity.this)) &&
                                            (html_initial_comment == null || !html_initial_comment.contains(UtilUsuario.getOwnMentionName(NewCommentActivity.this)))) {
                                        //Incrementar menciones del usuario para el grupo de trabajo
                                        DBIncidence.increaseLocalMention(getContentResolver(), Long.parseLong(mIdEntityLocal));
                                    } else if (!mEditCommentContent.getText().toString().contains(UtilUsuario.getOwnMentionName(NewCommentActivity.this)) &&
                                            html_initial_comment != null && html_initial_comment.contains(UtilUsuario.getOwnMentionName(NewCommentActivity.this))) {
                                        //Decrementar menciones del usuario para el grupo de trabajo
                                        DBIncidence.decreaseLocalMention(getContentResolver(), Long.parseLong(mIdEntityLocal));
                                    }
                                    updateGlobalCommentMentions(idRC);
                                    break;
                            }
                        }
                        // Shared-text entry: open the pager on its comments page for this entity.
                        // For an activity, the page set depends on whether it is a solving
                        // activity, a child activity or neither. The server id is passed along in
                        // both cases.
                        if (mFromShared) {  // Abrir pantalla con la lista de comentarios
                            Intent intent = new Intent(NewCommentActivity.this, ActivityPagerActivity.class);
                            intent.putExtra(getString(R.string.itemType), mItemType.name());
                            intent.putExtra("tipo.de.chat.a.poner", mItemType.name());
                            Uri uri = null;
                            if (mItemType.equals(QueuedMessage.RoomType.ACTIVITY)) {
                                uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_ACTIVITY, id_local);
                                if (FragmentUtils.isSolvingActivity(NewCommentActivity.this, id_local)) {
                                    intent.putExtra(getString(R.string.bundle_pages), FragmentUtils.getSolvingActivityPages(NewCommentActivity.this));
                                } else if (FragmentUtils.isChildActivity(NewCommentActivity.this, id_local)) {
                                    intent.putExtra(getString(R.string.bundle_pages), FragmentUtils.getChildActivityPages(NewCommentActivity.this));
                                } else {
                                    intent.putExtra(getString(R.string.bundle_pages), FragmentUtils.getActivityPages(NewCommentActivity.this));
                                }
                                intent.putExtra(getString(R.string.sourceId), source_id);
                            } else if (mItemType.equals(QueuedMessage.RoomType.INCIDENCE)) {
                                uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_INCIDENCE, id_local);
                                intent.putExtra(getString(R.string.bundle_pages), FragmentUtils.getPagesIncidence(NewCommentActivity.this));
                                intent.putExtra(getString(R.string.sourceId), source_id);
                            }
                            // uri stays null only when mItemType is neither ACTIVITY nor
                            // INCIDENCE, and then the item URI extra is left out.
                            if (uri != null)
                                intent.putExtra(ContentResolver.CURSOR_ITEM_BASE_TYPE, uri.toString());
                            intent.putExtra(getString(R.string.activity_pager_fragment), ActivityPagerActivity.SelectFragment.COMMENTS.ordinal());
                            startActivity(intent);
                        } else if (getIntent().hasExtra(getString(R.string.mandatory_comment))) {
                            setResult(Activity.RESULT_OK);
                        }
                        finish();
                    }
                }
        );
        // The dialog is created and shown only after both buttons are wired. An outside tap
        // dismisses it without saving.
        mMarkedSendCommentDialog = alertDialogBuilder.create();
        mMarkedSendCommentDialog.setCanceledOnTouchOutside(true);
        mMarkedSendCommentDialog.show();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        Log.v(TAG, "onSaveInstanceState ");
        super.onSaveInstanceState(savedInstanceState);
        // Each flag is saved as true only while its dialog is actually showing, because an outside
        // tap dismisses a dialog without resetting its flag.
        savedInstanceState.putBoolean(getString(R.string.show_sendComment_dialog), mShowSendCommentDialog && mMarkedSendCommentDialog != null && mMarkedSendCommentDialog.isShowing());
        savedInstanceState.putBoolean(getString(R.string.show_cancelComment_dialog), mShowCancelCommentDialog && mMarkedCancelCommentDialog != null && mMarkedCancelCommentDialog.isShowing());
        savedInstanceState.putBoolean(getString(R.string.show_clearComment_dialog), mShowClearCommentDialog && mMarkedClearCommentDialog != null && mMarkedClearCommentDialog.isShowing());
        // The current editor HTML is stored as the draft, and onCreate restores it into
        // html_comment after recreation.
        savedInstanceState.putString(COMMENT_HTML, mEditCommentContent.getTextHTML());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Open dialogs are dismissed so their windows are not leaked once the activity is gone.
        // Nulling the fields drops the references to them.
        if (mMarkedSendCommentDialog != null) {
            mMarkedSendCommentDialog.dismiss();
            mMarkedSendCommentDialog = null;
        }
        if (mMarkedCancelCommentDialog != null) {
            mMarkedCancelCommentDialog.dismiss();
            mMarkedCancelCommentDialog = null;
        }
        if (mMarkedClearCommentDialog != null) {
            mMarkedClearCommentDialog.dismiss();
            mMarkedClearCommentDialog = null;
        }
    }

    private long saveActivityComment() {

        ContentValues values = new ContentValues();

        String markdown = mEditCommentContent.getTextHTML();

        // Sustituir las claves de mención HTML por su forma plana
        Map<String, String> participants = DBParticipantsActivity.getParticipantMentionHTMLAndPlainKeys(this, Long.parseLong(mIdEntityLocal));
        Pattern pattern = Pattern.compile(StringUtils.join(participants.keySet().toArray(), '|', 0, participants.keySet().size()));
        Matcher matcher = pattern.matcher(markdown);
        StringBuilder stringBuilder = new StringBuilder();

        // The text is rebuilt by copying the span between matches and replacing each match with
        // its plain form, and lastEnd marks where the previous match ended. Example: with a key K
        // mapped to P and the text "a K b", the match runs from 2 to 3, so the builder gets "a ",
        // then P, then " b" from index 3 to the end.
        int lastEnd = 0;
        while (matcher.find()) {
            String mentionName = participants.get(matcher.group(0));
            stringBuilder.append(markdown.substring(lastEnd, matcher.start()));
            // A matched text with no entry in the map is copied unchanged.
            if (mentionName == null)
                stringBuilder.append(matcher.group(0));
            else {
                stringBuilder.append(mentionName);
            }
            lastEnd = matcher.end();
        }
        // The tail after the last match, or the whole text when nothing matched, is appended
        // before trailing whitespace is removed.
        stringBuilder.append(markdown.substring(lastEnd, markdown.length()));
        markdown = stringBuilder.toString();
        markdown = StringUtils.trimTrailingWhitespace(markdown).toString();

        // These three columns are written for both insert and update. DIRTY is set to 1 to flag
        // the row as changed locally, and the update time is set to the current time.
        values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_DIRTY, 1);
        values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_CONTENT, markdown);
        values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_TIME_UPDATED, DateFormat.getNow());

        long resultId;
        // New comment: it is linked to the activity by local id and, when the lookup finds one, by
        // server id. The author, answer count, sort code, post time and HTML flag are set only on
        // this path.
        if (idComment == null) {

            Long sourceId = DBActivity.lookupSourceActivity(getContentResolver(),
                    Long.parseLong(mIdEntityLocal));

            // ACTIVITY_NOT_FOUND means no server id is known for the activity, so the
            // associated-activity column is left unset.
            if (!DBActivity.ACTIVITY_NOT_FOUND.equals(sourceId)) {
                values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY,
                        sourceId);
            }
            values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL,
                    Long.parseLong(mIdEntityLocal));
            values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_USER, UtilUsuario.getIDUsuario(this));
            values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ANSWERS, 0);
            values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_SORTCODE, "1");
            values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_TIMEPOSTED, DateFormat.getNow());
            values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_IS_HTML, 1);

            Uri uri = getContentResolver().insert(
                    EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT, values);
            // The URI returned by insert ends with the new row id, which is parsed as the result.
            resultId = Long.valueOf(uri.getLastPathSegment());
        } else {
            // Edit: update the row whose id equals idComment. The linking and posting columns keep
            // their stored values.
            getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT,
                    values, DBActivityComment.COLUMN_ACTIVITY_COMMENT_ID + "=?",
                    new String[]{idComment});
            resultId = Long.valueOf(idComment);
        }

        // A comment sync is requested after every write, whether it was an insert or an update.
        EPCTrackerServiceHelper.getInstance(this).getActivityCommentSync();
        return resultId;
    }

    private long saveIncidenceComment() {

        ContentValues values = new ContentValues();

        // Same mention-key replacement as saveActivityComment, but with keys from the incidence
        // participant table.
        String markdown = mEditCommentContent.getTextHTML();

        // Sustituir las claves de mención HTML por su forma plana
        Map<String, String> participants = DBParticipantsIncidence.getParticipantMentionHTMLAndPlainKeys(this, Long.parseLong(mIdEntityLocal));
        Pattern pattern = Pattern.compile(StringUtils.join(participants.keySet().toArray(), '|', 0, participants.keySet().size()));
        Matcher matcher = pattern.matcher(markdown);
        StringBuilder stringBuilder = new StringBuilder();

        int lastEnd = 0;
        while (matcher.find()) {
            String mentionName = participants.get(matcher.group(0));
            stringBuilder.append(markdown.substring(lastEnd, matcher.start()));
            if (mentionName == null)
                stringBuilder.append(matcher.group(0));
            else {
                stringBuilder.append(mentionName);
            }
            lastEnd = matcher.end();
        }
        stringBuilder.append(markdown.substring(lastEnd, markdown.length()));
        markdown = stringBuilder.toString();
        markdown = StringUtils.trimTrailingWhitespace(markdown).toString();

        Log.d(TAG, "saveIncidenceComment: mUriId = " + mIdEntityLocal);

        // Content, update time and the dirty flag are written on both paths, as for activity
        // comments.
        values.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_CONTENT, markdown);
        values.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_TIME_UPDATED, DateFormat.getNow());
        values.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_DIRTY, 1);
        long resultId;
        // New comment: the author comes from UtilUsuario.getUsuario, and the incidence link stores
        // the local id string. The server id goes into its own column only when the lookup returns
        // something other than INCIDENT_NOT_FOUND.
        if (idComment == null) {
            Usuario usuario = UtilUsuario.getUsuario(this);
            Long sourceId = DBIncidence.lookupSourceIncident(getContentResolver(),
                    Long.parseLong(mIdEntityLocal));

            values.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_USER,
                    usuario.getIdUsuario());

            values.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE,
                    mIdEntityLocal);
            if (!DBIncidence.INCIDENT_NOT_FOUND.equals(sourceId)) {
                values.put("CODINCIDENCIAASOCIADA_SOURCEID",
                        sourceId);
            }
            values.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_USER,
                    usuario.getIdUsuario());
            values.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_TIMEPOSTED,
                    DateFormat.getNow());
            values.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_IS_HTML, 1);
            Uri uri = getContentResolver().insert(
                    EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT, values);
            // The new row id is taken from the last path segment of the inserted row's URI.
            resultId = Long.valueOf(uri.getLastPathSegment());
        } else {
            // Edit: only content, update time and the dirty flag change on the row matching
            // idComment.
            getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT,
                    values, DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ID + "=?",
                    new String[]{idComment});
            resultId = Long.valueOf(idComment);
        }

        // An incidence comment sync is requested after every write.
        EPCTrackerServiceHelper.getInstance(this).getIncidentCommentSync();
        return resultId;
    }

    /**
     * Reconciles the per-user mention rows of comment idRC with the mentions now in the text.
     * Users who were dropped have their row soft-deleted, added users whose row was soft-deleted
     * get it restored, and other added users get a new row.
     */
    private void updateGlobalCommentMentions(Long idRC) {

        Set<Long> originalMentionedUsers = new HashSet<>();
        Set<Long> mentionedUsers = new HashSet<>();
        Set<Long> removeMentionedUsers = new HashSet<>();
        Set<Long> addMentionedUsers = new HashSet<>();
        Set<Long> updateMentionedUsers = new HashSet<>();
        Map<String, Long> participantsMentionIds = new HashMap<>();

        // participants maps a user id to a pair whose first element is the mention key searched
        // for in the text. sourceId is the comment's server id, or the RAW_COMMENT_NOT_FOUND
        // marker when the comment has none.
        Map<Long, Pair<String, String>> participants;
        Long sourceId;
        if (mItemType == QueuedMessage.RoomType.ACTIVITY) {
            participants = DBParticipantsActivity.getParticipantsIdAndMentionKeys(this, Long.valueOf(mIdEntityLocal));
            sourceId = DBActivityComment.lookupSourceComment(getContentResolver(), idRC);
        } else {
            participants = DBParticipantsIncidence.getParticipantsIdAndMentionKeys(this, Long.valueOf(mIdEntityLocal));
            sourceId = DBIncidenceComment.lookupSourceComment(getContentResolver(), idRC);
        }

        // Reverse map from mention key to user id. If two participants share a key, the one
        // iterated last wins.
        for (Long id : participants.keySet()) {
            participantsMentionIds.put(participants.get(id).first, id);
        }

        // Original mentioned users
        if (idComment != null) {
            for (Pair<String, String> nameMentioned : participants.values()) {
                if (html_initial_comment.contains(nameMentioned.first)) {
                    originalMentionedUsers.add(participantsMentionIds.get(nameMentioned.first));
                }
            }
        }

        // Users to be metioned
        for (Pair<String, String> nameMentioned : participants.values()) {
            if (mEditCommentContent.getText().toString().contains(nameMentioned.first)) {
                mentionedUsers.add(participantsMentionIds.get(nameMentioned.first));
            }
        }

        // Set differences: removed is original minus current, and added is current minus original.
        // Example: original {1, 2} and current {2, 3} give removed {1} and added {3}, and user 2
        // is left untouched.
        removeMentionedUsers.addAll(originalMentionedUsers);
        removeMentionedUsers.removeAll(mentionedUsers);

        Set<Long> userAdded = new HashSet<>();
        userAdded.addAll(mentionedUsers);
        userAdded.removeAll(originalMentionedUsers);
        // An added user who already has a soft-deleted mention row for this comment has that row
        // restored instead of getting a second row.
        for (Long userId : userAdded) {
            if (DBMentionedComments.isDeletedMentionedUser(this, mItemType, idRC, userId))
                updateMentionedUsers.add(userId);
            else
                addMentionedUsers.add(userId);
        }

        // -1L from idFromUserAndComm means no row exists for this user and comment, so there is
        // nothing to mark. Otherwise the row is set to DIRTY=1 and BORRADO=1.
        for (Long userId : removeMentionedUsers) {
            if (!DBMentionedComments.idFromUserAndComm(this, mItemType, idRC, userId).equals(-1L)) {
                ContentValues values = new ContentValues();
                values.put("DIRTY", 1);
                values.put("BORRADO", 1);
                getContentResolver().update(ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_COMMENTS_ID, DBMentionedComments.idFromUserAndComm(this, mItemType, idRC, userId)), values, null, null);
            }
        }
        // The restore path marks the row dirty and sets BORRADO back to 0, skipping users for whom
        // no row is found.
        for (Long userId : updateMentionedUsers) {
            if (!DBMentionedComments.idFromUserAndComm(this, mItemType, idRC, userId).equals(-1L)) {
                ContentValues values = new ContentValues();
                values.put("DIRTY", 1);
                values.put("BORRADO", 0);
                getContentResolver().update(ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_COMMENTS_ID, DBMentionedComments.idFromUserAndComm(this, mItemType, idRC, userId)), values, null, null);
            }
        }
        // A new row records the user, the mention type and the comment's local id, plus the
        // comment's server id only when it is known.
        for (Long userId : addMentionedUsers) {
            ContentValues values = new ContentValues();
            values.put("DIRTY", 1);
            values.put("USUARIO", userId);
            values.put("TIPO_MENCION", mItemType.name());
            if (mItemType == QueuedMessage.RoomType.ACTIVITY) {
                values.put("ACTIVIDAD_RELACIONADA", idRC);
                if (!sourceId.equals(DBActivityComment.RAW_COMMENT_NOT_FOUND)) {
                    values.put("ACTIVIDAD_RELACIONADA_SOURCE", sourceId);
                }
            } else {
                values.put("INCIDENCIA_RELACIONADA", idRC);
                if (!sourceId.equals(DBIncidenceComment.RAW_COMMENT_NOT_FOUND)) {
                    values.put("INCIDENCIA_RELACIONADA_SOURCE", sourceId);
                }
            }
            getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_COMMENTS, values);
        }
        // The mention sync is requested once after all writes, even when none of the sets changed.
        EPCTrackerServiceHelper.getInstance(this).getCommentMentionsSync();
    }

    @Override
    public void onClick(View view) {
        // Any click delivered here opens the clear confirmation, and the view is not checked.
        createClearCommentDialog();
    }
}
