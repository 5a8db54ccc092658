/*
 * Builds and shows file-manager prompts, either as a custom untitled Dialog when type is
 * SHOW_MESSAGE or through an AlertDialog.Builder for any other type. Callers set the texts with
 * setDialogStringInfo, then the view, then optionally their own listeners, and finally call
 * showDialog with a tag; setDialogStringInfo replaces the dialog or builder, so it must come
 * first. The positive button runs whoCall(), which acts on the stored tag by renaming, deleting
 * paths or reloading a folder listing, and may chain a new result dialog whose own tag decides
 * what its OK does. moveTo works apart from this and blocks its caller in a nested message loop
 * until the user answers.
 */
package com.lorsara.customui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsara.Utilities.TypeUtil;
import com.lorsara.Utilities.Utilities;
import com.lorsara.cloud.CollectionActivity;
import com.lorsara.cloud.R;

import java.io.File;
import java.util.ArrayList;

public class MyDialog {

	/**
	 * Used only when type is not SHOW_MESSAGE; each setDialogStringInfo call replaces it, so
	 * buttons and texts set on an earlier builder are dropped.
	 */
	private AlertDialog.Builder builder;
	/**
	 * Used only when type is SHOW_MESSAGE; setDialogStringInfo and the follow-up prompts dismiss
	 * it and swap in a new instance, so a reference taken earlier may point to a closed dialog.
	 */
	Dialog dialog;
	private String title;
	private String message;
	private String positiveBtnMsg;
	private String negtiveBtnMsg;
	private Context context;

	public EditText fileReNameEdittext;
	Button OkBtn_rename, CancelBtn_rename;
	View createFileDialogView;
	String renameText;
	/**
	 * Type 0: in RENAME the new name is read from the view given to setAlertDialogView, which must
	 * then be an EditText.
	 */
	private final int GalleryType = 0;
	/**
	 * Type 1 selects the custom Dialog, whose layout supplies ok_btn and cancel_btn; every other
	 * type uses the builder.
	 */
	private final int SHOW_MESSAGE = 1;
	/**
	 * Once any listener setter has run, showDialog stops wiring its own button handlers; nothing
	 * in this class clears it, so it holds for every later showDialog on this instance.
	 */
	boolean isSetClickListener = false;
	private CollectionActivity collectionActivity;
	/**
	 * RENAME reads fileRename as the old name, then overwrites it with the typed new name.
	 */
	private String getFileDirPath, fileRename;
	private String whoCall;
	PopMenu popMenu;
	/**
	 * Paths removed by FILE_DELETE; renameExsit sets this to null.
	 */
	ArrayList<String> paths = new ArrayList<String>();
	boolean isMoveSuccess;
	int type = 0;
	/**
	 * file and newPath are set by RENAME and reused by FILENAME_EXIST when the user confirms
	 * overwriting.
	 */
	private File file;
	String newPath;

	public MyDialog(Context context) {

		this.context = context;
		builder = new AlertDialog.Builder(context);
	}

	/**
	 * For SHOW_MESSAGE the custom dialog is built here, so setDialogView or setRenameText can look
	 * up its views before showDialog.
	 */
	public MyDialog(Context context, int type) {
		this.context = context;
		this.type = type;
		if (type == SHOW_MESSAGE) {
			dialog = new Dialog(context, R.style.My_Dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else
			builder = new AlertDialog.Builder(context);
	}

	public MyDialog(Context context, CollectionActivity colletionActivity,
			PopMenu popMenu, int type) {
		this.type = type;
		this.context = context;
		this.collectionActivity = colletionActivity;
		this.popMenu = popMenu;

		if (type == SHOW_MESSAGE) {
			dialog = new Dialog(colletionActivity, R.style.My_Dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else
			builder = new AlertDialog.Builder(context);
	}

	/**
	 * For SHOW_MESSAGE the current dialog is dismissed and a fresh one created, so its content
	 * view and buttons must be set after this call; a null text leaves that part out in
	 * showDialog.
	 */
	public void setDialogStringInfo(String title, String msg, String positiveBtn,
			String negtiveBtn) {
		if (type == SHOW_MESSAGE) {
			dialog.dismiss();
			dialog = new Dialog(context, R.style.My_Dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else
			builder = new AlertDialog.Builder(context);
		this.title = title;
		this.message = msg;
		this.positiveBtnMsg = positiveBtn;
		this.negtiveBtnMsg = negtiveBtn;
	}

	/**
	 * Stores what whoCall() needs: the folder, the current name for RENAME, and the path list for
	 * FILE_DELETE.
	 */
	public void setDialogInCollectionActivity(String getFileDirPath,
			String fileRename, ArrayList<String> paths) {
		this.getFileDirPath = getFileDirPath;
		this.fileRename = fileRename;
		this.paths = paths;
	}

	public void setDialogView(int layoutSrc) {
		dialog.setContentView(layoutSrc);
	}

	public void setDialogView(View createFileDialogView) {
		dialog.setContentView(createFileDialogView);
	}

	/**
	 * Keeps the view as well, because RENAME with GalleryType reads the typed name back from it.
	 */
	public void setAlertDialogView(View createFileDialogView) {
		this.createFileDialogView = createFileDialogView;
		if (type == SHOW_MESSAGE)
			dialog.setContentView(createFileDialogView);
		else
			builder.setView(createFileDialogView);
	}

	/**
	 * The positive button, or ok_btn for SHOW_MESSAGE, routes to whoCall() with this tag; the
	 * negative button only closes the prompt.
	 */
	public void showDialog(String whoCall) {
		this.whoCall = whoCall;
		if (title != null) {
			if (type == SHOW_MESSAGE)
				dialog.setTitle(title);
			else
				builder.setTitle((CharSequence) title);
		}
		if (message != null) {
			builder.setMessage((CharSequence) message);
		}
		if (positiveBtnMsg != null && !isSetClickListener) {
			if (type == SHOW_MESSAGE)
				setOkBtn();
			else
				builder.setPositiveButton(positiveBtnMsg,
						new AlertDialogClickListener());
		}
		if (negtiveBtnMsg != null && !isSetClickListener) {
			if (type == SHOW_MESSAGE)
				setCancelBtn();
			else
				builder.setNegativeButton(negtiveBtnMsg, null);
		}
		if (type == SHOW_MESSAGE)
			dialog.show();
		else
			builder.show();
	}

	/**
	 * Runs when the positive or OK button is pressed and dispatches on the tag given to
	 * showDialog. Branches that open a follow-up dialog return early; the others fall through to
	 * the final dismiss of the custom dialog.
	 */
	private void whoCall() {
		if (whoCall.equals("NORMAL")) {
			if (type == SHOW_MESSAGE)
				dialog.dismiss();
		} else if (whoCall.equals("CREATE_NEW_FOLDER")) {

			collectionActivity.getFileDir(getFileDirPath);
		} else if (whoCall.equals("CREATE_NEW_FOLDER_FROM_MOVE")) {
			popMenu.getFileDir(getFileDirPath, null);

		} else if (whoCall.equals("RENAME")) {

			// fileRename still holds the name set by setRenameText or
			// setDialogInCollectionActivity; it is replaced by the typed text below.
			String oldName = fileRename;
			if (type == GalleryType)
				fileReNameEdittext = (EditText) createFileDialogView;
			fileRename = fileReNameEdittext.getText().toString();
			// A name made only of spaces counts as empty and shows the empty-name prompt instead.
			if (fileRename.trim().equals("")) {
				renameNull();
				return;
			} else if (Utilities.StringRule(fileRename)) {
				if (type == SHOW_MESSAGE) {
					dialog.dismiss();
					dialog = new Dialog(collectionActivity, R.style.My_Dialog);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					setDialogStringInfo(null, null, "ok", null);
					dialog.setContentView(R.layout.edit_show_message);
					TextView dialog_msg = (TextView) dialog
							.findViewById(R.id.message);
					dialog_msg
							.setText(String.format(
									context.getResources().getString(
											R.string.string_rule),
									context.getResources().getString(
											R.string.string_rule_rename)));
					showDialog("NORMAL");

				}
				return;
			} else {
				// Example: folder /sd/pics, old a.jpg and new b.jpg give file /sd/pics/a.jpg and
				// newPath /sd/pics/b.jpg.
				String path = getFileDirPath + "/";
				file = new File(path + oldName);
				newPath = path + fileRename;
				if (!new File(newPath).exists()) {

					// A failed rename returns without any message or dismiss.
					if (!file.renameTo(new File(newPath)))
						return;
					// Both the old and the new image paths are scanned, so the media store can
					// update both entries.
					if (TypeUtil.isImageTypeByFilenameExtension(path + oldName))
						fileScan(path + oldName);
					if (TypeUtil.isImageTypeByFilenameExtension(newPath))
						fileScan(newPath);
					collectionActivity.getFileDir(path);
					CollectionActivity.type = GalleryType;
					showResult(R.string.dialog_change_success, "NORMAL");
					return;

				} else if (!fileRename.equals(file.getName())) {
					renameExsit(path);
					return;
				}
			}

		} else if (whoCall.equals("FILENAME_EXIST")) {

			// Relies on file and newPath left by the RENAME branch of this same instance.
			if (!file.renameTo(new File(newPath)))
				return;
			if (TypeUtil.isImageTypeByFilenameExtension(file.getName()))
				fileScan(file.getPath());

			if (TypeUtil.isImageTypeByFilenameExtension(newPath))
				fileScan(newPath);

			// The result's OK comes back as FILENAME_EXIST_COVER, which reloads the folder.
			showResult(R.string.dialog_change_success, "FILENAME_EXIST_COVER");
			return;

		} else if (whoCall.equals("FILE_DELETE")) {

			// Each entry is removed recursively; the result's OK then reloads getFileDirPath
			// through FILE_DELETE_SUCCESS.
			if (paths.size() != 0) {
				for (int i = 0; i < paths.size(); i++)
					deleteAll(paths.get(i));
			}

			showResult(R.string.dialog_delete_success, "FILE_DELETE_SUCCESS");
			return;

		} else if (whoCall.equals("FILENAME_EXIST_COVER")
				|| whoCall.equals("FILE_DELETE_SUCCESS")) {
			collectionActivity.getFileDir(getFileDirPath);
		}
		if (type == SHOW_MESSAGE)
			dialog.dismiss();
	}

	/**
	 * Replaces the builder's buttons with the caller's listeners and keeps showDialog from
	 * installing AlertDialogClickListener; call it after setDialogStringInfo, since that makes a
	 * new builder.
	 */
	public void setAlertDialogOnClickListenr(
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener notPositiveListener) {
		if (positiveBtnMsg != null)
			builder.setPositiveButton(positiveBtnMsg, okListener);
		if (negtiveBtnMsg != null)
			builder.setNegativeButton(negtiveBtnMsg, notPositiveListener);
		isSetClickListener = true;
	}

	/**
	 * ok_btn gets the caller's listener, while cancel_btn is wired by setCancelBtn, which only
	 * dismisses; the content view must already hold both buttons.
	 */
	public void setDialogOnClickListenr(View.OnClickListener okListener,
			View.OnClickListener notPositiveListener) {
		if (positiveBtnMsg != null) {
			OkBtn_rename = (Button) dialog.findViewById(R.id.ok_btn);
			OkBtn_rename.setOnClickListener(okListener);
		}
		if (negtiveBtnMsg != null) {
			setCancelBtn();
		}
		isSetClickListener = true;
	}

	/**
	 * Wires ok_btn to whoCall() just as showDialog would, but before showing, and marks the
	 * listeners as set.
	 */
	public void setDoNothingDialogOnClickListenr() {
		if (positiveBtnMsg != null) {
			OkBtn_rename = (Button) dialog.findViewById(R.id.ok_btn);
			OkBtn_rename.setOnClickListener(new DialogClickListener());
		}
		if (negtiveBtnMsg != null) {
			setCancelBtn();
		}
		isSetClickListener = true;
	}

	class DialogClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			whoCall();
		}

	}

	class AlertDialogClickListener implements
			DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			whoCall();
		}
	}

	/**
	 * Removes depth-first, deleting children before their folder; a null listFiles result counts
	 * as an empty folder. Results of delete are not checked, so a failure silently leaves the
	 * entry in place, and a missing path does nothing.
	 */
	public void deleteAll(String targetDirPath) {

		File targetDir = new File(targetDirPath);
		if (targetDir.isDirectory()) {
			File[] childfiles = targetDir.listFiles();
			for (File child : childfiles != null ? childfiles : new File[0]) {
				deleteAll(child.getAbsolutePath());
				child.delete();
			}
		}
		targetDir.delete();

	}

	/**
	 * For SHOW_MESSAGE the text goes into the edit_show_message layout; otherwise it becomes the
	 * builder message. The tag NORMAL means OK only closes the prompt.
	 */
	private void renameNull() {
		if (type == SHOW_MESSAGE) {
			dialog.dismiss();
			dialog = new Dialog(collectionActivity, R.style.My_Dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setDialogStringInfo(null, null, "ok", null);
			dialog.setContentView(R.layout.edit_show_message);
			TextView dialog_msg = (TextView) dialog.findViewById(R.id.message);
			dialog_msg.setText(R.string.dialog_cant_be_null);
			showDialog("NORMAL");

		} else {
			builder = new AlertDialog.Builder(context);
			setDialogStringInfo(null, collectionActivity.getString(R.string.dialog_cant_be_null),
					collectionActivity.getString(R.string.dialog_cancel), null);
			showDialog("NORMAL");
		}
	}

	/**
	 * The path passed in ends with a slash and becomes getFileDirPath, so the reload after
	 * overwriting uses that folder.
	 */
	private void renameExsit(String path) {
		if (type == SHOW_MESSAGE) {
			dialog.dismiss();
			dialog = new Dialog(collectionActivity, R.style.My_Dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setDialogStringInfo(null, null,
					collectionActivity.getString(R.string.dialog_grant),
					collectionActivity.getString(R.string.dialog_cancel));
			setDialogInCollectionActivity(path, fileRename, null);
			dialog.setContentView(R.layout.edit_delete_dialog);
			setMsg(collectionActivity.getString(R.string.dialog_filename_is_exist));
			showDialog("FILENAME_EXIST");
		} else {
			builder = new AlertDialog.Builder(context);
			setDialogStringInfo(collectionActivity.getString(R.string.dialog_warning), collectionActivity
							.getString(R.string.dialog_filename_is_exist),
					collectionActivity.getString(R.string.dialog_grant),
					collectionActivity.getString(R.string.dialog_cancel));
			setDialogInCollectionActivity(path, fileRename, null);
			showDialog("FILENAME_EXIST");
		}
	}

	/**
	 * Needs a content view containing cancel_btn; the button only dismisses the current dialog.
	 */
	private void setCancelBtn() {
		CancelBtn_rename = (Button) dialog.findViewById(R.id.cancel_btn);
		CancelBtn_rename.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Tells a result with one OK: in the message layout for SHOW_MESSAGE, else as the builder's
	 * message. setDialogStringInfo makes the new dialog or builder; OK comes back here as next.
	 */
	private void showResult(int message, String next) {
		if (type == SHOW_MESSAGE) {
			setDialogStringInfo(null, null, context.getString(R.string.dialog_grant), null);
			dialog.setContentView(R.layout.edit_show_message);
			((TextView) dialog.findViewById(R.id.message)).setText(message);
		} else {
			setDialogStringInfo(null, context.getString(message), context.getString(R.string.dialog_grant), null);
		}
		showDialog(next);
	}

	/**
	 * Looks up ok_btn in the current content view and routes its click to whoCall().
	 */
	private void setOkBtn() {
		OkBtn_rename = (Button) dialog.findViewById(R.id.ok_btn);
		OkBtn_rename.setOnClickListener(new DialogClickListener());
	}

	/**
	 * The content view must contain R.id.filename; the name is also stored as fileRename, the old
	 * name RENAME uses to find the file.
	 */
	public void setRenameText(String selectRename) {
		fileReNameEdittext = (EditText) dialog.findViewById(R.id.filename);
		fileReNameEdittext.setText(selectRename);
		this.renameText = selectRename;
		fileRename = selectRename;
	}

	public void setMsg(String string) {
		TextView dialog_msg = (TextView) dialog.findViewById(R.id.message);
		dialog_msg.setText(string);
	}

	public void dismiss() {
		dialog.dismiss();
	}

	/**
	 * Null when this instance uses the builder.
	 */
	public Dialog getDialog() {
		return dialog;
	}

	/*
	 * Moves oldPath to newPath, asking the user where needed. Blocks in a
	 * nested message loop until the handler throws to leave it.
	 */
	public boolean moveTo(Context context, final String source,
			final String oldPath, final String newPath) {

		// Handler() binds to the calling thread's looper, so that thread needs one; throwing from
		// handleMessage is what ends the Looper.loop() below.
		final Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				throw new RuntimeException();
			}
		};

		// This local dialog shadows the field, so the field dialog is left untouched.
		final Dialog dialog = new Dialog(collectionActivity, R.style.My_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Cancelling the dialog also ends the wait, leaving isMoveSuccess false.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				mHandler.sendEmptyMessage(0);
			}
		});
		isMoveSuccess = false;

		if (!oldPath.equals(newPath)) {
			// This is a prefix test on whole path segments. Moving "/sd/a" to "/sd/a/b" is refused,
			// but moving it to "/sd/ab" is allowed.
			if (newPath.startsWith(oldPath + "/")) {
				dialog.setContentView(R.layout.edit_show_message);
				TextView dialog_msg = (TextView) dialog
						.findViewById(R.id.message);
				dialog_msg.setText(R.string.dialog_move_child_folder);
				Button dialog_button = (Button) dialog.findViewById(R.id.ok_btn);
				dialog_button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						mHandler.sendEmptyMessage(0);
					}
				});
				dialog.show();
			} else {
				final File oldfile = new File(oldPath);
				final File newfile = new File(newPath);
				// If the target exists, OK tries the rename anyway and records its result; Cancel
				// keeps false.
				if (newfile.exists()) {

					dialog.setContentView(R.layout.edit_share_dialog);
					TextView dialog_msg = (TextView) dialog
							.findViewById(R.id.message);
					dialog_msg.setText(R.string.dialog_move_is_exist);
					Button dialog_Ok = (Button) dialog.findViewById(R.id.ok_btn);
					dialog_Ok.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							isMoveSuccess = oldfile.renameTo(newfile);

							dialog.dismiss();
							mHandler.sendEmptyMessage(0);
						}
					});
					Button dialog_Cancel = (Button) dialog
							.findViewById(R.id.cancel_btn);
					dialog_Cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							mHandler.sendEmptyMessage(0);
						}
					});
					dialog.show();
				} else {
					// No prompt here: the rename runs now, and the queued message ends the loop as
					// soon as it is dispatched.
					isMoveSuccess = oldfile.renameTo(newfile);
					mHandler.sendEmptyMessage(0);
				}
			}
		} else {

			dialog.setContentView(R.layout.edit_show_message);
			TextView dialog_msg = (TextView) dialog.findViewById(R.id.message);
			dialog_msg.setText(R.string.dialog_move_the_same);
			Button dialog_button = (Button) dialog.findViewById(R.id.ok_btn);
			dialog_button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Moving onto itself counts as success once the user acknowledges it.
					isMoveSuccess = true;
					dialog.dismiss();
					mHandler.sendEmptyMessage(0);
				}
			});
			dialog.show();

		}

		// The nested loop handles events, including the dialog clicks, until the handler throws;
		// the catch absorbs that exception so the method can return.
		try {
			Looper.getMainLooper();
			Looper.loop();
		} catch (RuntimeException re1) {
		}

		return isMoveSuccess;
	}

	/**
	 * Asks the media scanner to rescan one file through a file: Uri broadcast.
	 */
	private void fileScan(String path) {
		Uri uri = Uri.fromFile(new File(path));
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				uri));
	}
}
