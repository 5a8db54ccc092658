/*
 * Binds file and folder rows to a list in one of two modes chosen by type0: mode 0 lists local
 * paths for a CollectionActivity, and any other mode lists a FolderView's folders followed by its
 * files, with thumbnails loaded from the server. getView fills each recycled row through a
 * ViewHolder, shortens the name, and picks an icon by directory flag or extension. For images it
 * starts an asynchronous load whose callbacks compare the ImageView tag with the loaded URI to
 * detect that the row was reused. Checkbox changes update the static state maps, the host's
 * select-all flag, the select bar count and the pop menu's single or multi mode.
 */
package com.lorsara.customui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.lorsara.Utilities.TypeUtil;
import com.lorsara.Utilities.Utilities;
import com.lorsara.cloud.CollectionActivity;
import com.lorsara.cloud.FolderView;
import com.lorsara.cloud.R;
import com.lorsara.settings.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class CollectionAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Checked rows keyed by list position; only true is ever stored, and a missing key means
	 * unchecked. It is static and public, so it outlives each adapter and is shared with other
	 * code, and the constructor does not clear it.
	 */
	public static HashMap<Integer, Boolean> state = new HashMap<Integer, Boolean>();
	/**
	 * In mode 0, checked positions below collectionActivity.folderSize go here and the rest go
	 * into fileState; every constructor call clears both.
	 */
	public static HashMap<Integer, Boolean> folderState = new HashMap<Integer, Boolean>();
	public static HashMap<Integer, Boolean> fileState = new HashMap<Integer, Boolean>();
	/**
	 * Reassigned to the box of whichever row getView bound last, so it does not point at any
	 * particular row.
	 */
	public CheckBox checkbox;
	private CollectionActivity collectionActivity;
	private FolderView folderView;
	private List<String> fileSize;
	private Bitmap folder;
	private Bitmap video;
	private Bitmap music;
	private Bitmap other;
	private Bitmap document;
	private Bitmap pdf;
	private Bitmap xls;
	private Bitmap ppt;
	private Context context;
	/**
	 * 0 selects the CollectionActivity fields and behaviour; any other value selects the
	 * FolderView ones.
	 */
	private int type;
	/**
	 * In mode 0, allItems holds display names and currentPath the matching full paths; otherwise
	 * allItems is folderItems followed by fileItems, so file position p maps to fileSize index p -
	 * folderItems.size().
	 */
	private List<String> allItems;
	private List<String> fileItems;
	private List<String> folderItems;
	private List<String> currentPath;
	private LinearLayout select_bar;
	private LinearLayout search_bar;
	private TextView select_number;
	private PopMenu popMenu;
	/**
	 * True while popMenu is in multi-select form; it makes changeToMuti run only when the checked
	 * count crosses between 1 and 2.
	 */
	private boolean multiChooseMode = false;
	public static ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	/**
	 * Longest name shown before it is shortened; switched to the tablet length the first time a
	 * row is inflated on a tablet.
	 */
	int lengths = Config.phone_text_length;
	/**
	 * Collects each image URI whose load has started; wrapped as a synchronized list so concurrent
	 * adds keep it consistent.
	 */
	final List<String> displayedImages = Collections
			.synchronizedList(new LinkedList<String>());
	/**
	 * 
	 * @param collectionActivity
	 *            CollectionActivity
	 * @param allItems0
	 *            ListView 上要顯示的Item 名字
	 * @param currentPath0
	 *            完整的路徑有名字
	 * @param fileSize
	 * @param type0
	 *            0代活你在CollectionActivty 上,1代表在folderView上
	 * @param popMenu
	 */
	public CollectionAdapter(Context collectionActivity,
			List<String> allItems0, List<String> currentPath0,
			List<String> fileSize, int type0, PopMenu popMenu) {
		this.context = collectionActivity;
		this.type = type0;
		this.popMenu = popMenu;
		// Image loads show the photo_l stub until they finish and are cached both in memory and on
		// disk.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.photo_l).cacheInMemory(true)
				.cacheOnDisc(true).build();

		// Only the split maps are reset; selections in state carry over to the new adapter.
		folderState.clear();
		fileState.clear();

		// The casts below require the passed Context to be a CollectionActivity in mode 0 and a
		// FolderView otherwise, or a ClassCastException is thrown.
		if (type0 == 0) {
			this.collectionActivity = (CollectionActivity) collectionActivity;
			mInflater = LayoutInflater.from(collectionActivity);
			this.fileSize = fileSize;
			this.allItems = allItems0;

			this.currentPath = currentPath0;

		} else {
			this.folderView = (FolderView) collectionActivity;
			mInflater = LayoutInflater.from(collectionActivity);
			this.folderItems = allItems0;
			this.fileItems = currentPath0;
			this.fileSize = fileSize;
			// A new list is built so the caller's folder and file lists are not changed; positions
			// below folderItems.size() are folders.
			this.allItems = new ArrayList<String>();
			this.allItems.addAll(allItems0);
			this.allItems.addAll(currentPath0);
		}
		// Icon bitmaps are decoded once here and reused by every row and loader callback.
		folder = BitmapFactory.decodeResource(collectionActivity.getResources(),
				R.drawable.tabicon_folder);
		video = BitmapFactory.decodeResource(collectionActivity.getResources(),
				R.drawable.video);
		music = BitmapFactory.decodeResource(collectionActivity.getResources(),
				R.drawable.music);
		document = BitmapFactory.decodeResource(
				collectionActivity.getResources(), R.drawable.doc);
		pdf = BitmapFactory.decodeResource(collectionActivity.getResources(),
				R.drawable.pdf);
		xls = BitmapFactory.decodeResource(collectionActivity.getResources(),
				R.drawable.sheet);
		ppt = BitmapFactory.decodeResource(collectionActivity.getResources(),
				R.drawable.slide);
		other = BitmapFactory.decodeResource(collectionActivity.getResources(),
				R.drawable.document);

		// The bars are looked up in the host's current layout and may be null if it lacks them;
		// the constructor resets them to the no-selection look.
		this.select_bar = (LinearLayout) ((Activity) collectionActivity)
				.findViewById(R.id.select_bar);
		this.select_number = (TextView) ((Activity) collectionActivity)
				.findViewById(R.id.select_number);
		this.search_bar = (LinearLayout) ((Activity) collectionActivity)
				.findViewById(R.id.search_bar);
		if (select_bar != null) {
			select_bar.setVisibility(View.GONE);
		}
		if (search_bar != null) {
			search_bar.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public int getCount() {
		// Mode 0 counts paths rather than names, while getView reads both currentPath and allItems
		// at the same position, so both lists must have the same length.
		if (type == 0) {

			return currentPath.size();
		} else {

			return allItems.size();
		}

	}

	@Override
	public Object getItem(int position) {
		return allItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		String currentPathString = "";
		TypeUtil tu = new TypeUtil();
		File f = null;
		
		// Mode 0 works from the full path and a File for it; otherwise the item name itself is
		// used and f stays null.
		if (type == 0) {
			currentPathString = currentPath.get(position).toString();
			f = new File(currentPathString);
		} else {
			currentPathString = allItems.get(position);
		}

		// A new row is inflated only when no recycled view is given; its child views are cached in
		// a ViewHolder stored as the view's tag.
		if (convertView == null) {

			if (Config.istablet) {
				lengths = Config.tablet_text_length;
			}
			convertView = mInflater.inflate(
					com.lorsara.cloud.R.layout.collection_items, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.type);
			holder.size = (TextView) convertView.findViewById(R.id.size);
			holder.icon = (ImageView) convertView.findViewById(R.id.type_pic);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();

		}

		// The layout and checkbox are looked up on every call rather than cached, and the listener
		// is replaced each time so it captures this row's position.
		final LinearLayout relativeLayout = (LinearLayout) convertView
				.findViewById(R.id.layout);
		checkbox = (CheckBox) convertView.findViewById(R.id.select);
		checkbox.setVisibility(View.VISIBLE);

		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				if (isChecked) {

					state.put(position, isChecked);
					relativeLayout
							.setBackgroundResource(R.drawable.itab_t);

					if (type == 0) {
						// With every row checked in mode 0, for example 5 of 5, the host is told
						// to show select-all as on.
						if (state.size() == allItems.size()) {

							collectionActivity.select_s(true);
						}
						// Positions below folderSize are counted as folders, the rest as files.
						if (position < collectionActivity.folderSize) {
							folderState.put(position, isChecked);
						} else {
							fileState.put(position, isChecked);
						}

					} else {
						// In folder mode only files can be checked, so all are selected once the
						// count equals fileItems.size().
						if (state.size() == fileItems.size()) {

							folderView.select_s(true);
						}

					}
				} else {

					state.remove(position);
					relativeLayout
							.setBackgroundResource(R.drawable.tab_t);
					if (type == 0) {
						// Any uncheck leaves state below full size, so select-all is cleared.
						if (state.size() != allItems.size()) {
							collectionActivity.select_s(false);
						}
						
						if (position < collectionActivity.folderSize) {

							folderState.remove(position);
						} else {
							fileState.remove(position);
						}

					} else {
						if (state.size() != fileItems.size()) {

							folderView.select_s(false);
						}

					}

				}

				// The shared count drives the bar text; for example, 3 checked shows "3 " followed
				// by the selected string.
				Config.music_select = state.size();
				select_bar.setVisibility(View.VISIBLE);
				select_number.setVisibility(View.VISIBLE);
				search_bar.setVisibility(View.GONE);

				select_number.setText(Config.music_select+" "+context.getResources().getText(R.string.selected));
				
				// Going from 1 to 2 checked switches the pop menu to multi-select for this mode.
				// Going from 2 to 1 switches it back only if the popup is showing, but the flag is
				// reset either way so the next rise to 2 switches again.
				if (Config.music_select > 1 && multiChooseMode == false) {
					if (type == 0) {
						popMenu.changeToMuti(true, PopMenu.COLLECTION);

					} else {
						popMenu.changeToMuti(true, PopMenu.FOLDER_VIEW);
					}
					multiChooseMode = true;
				} else if (Config.music_select < 2 && multiChooseMode == true) {
					if (popMenu.getPop().isShowing()) {
						if (type == 0) {
							popMenu.changeToMuti(false, PopMenu.COLLECTION);

						}

						else {
							popMenu.changeToMuti(false, PopMenu.FOLDER_VIEW);
						}
						multiChooseMode = false;
					} else {
						multiChooseMode = false;
					}
				}
				// With nothing checked, the select bar gives way to the search bar again.
				if (Config.music_select == 0) {
					select_bar.setVisibility(View.GONE);
					select_number.setVisibility(View.GONE);
					search_bar.setVisibility(View.VISIBLE);
				}
			}

		});

		// Restores this position's checked look; because the listener is already set, a changed
		// value also runs it and refreshes the bar.
		if (state.get(position) == null) {

			state.remove(position);// 刪掉這個
			checkbox.setChecked(false);
		} else {

			state.put(position, true);
			checkbox.setChecked(true);
		}

		// Splits on dots: all parts but the last are rejoined with dots as the base name, and the
		// last part is the extension. For example, "my.photo.jpg" gives base "my.photo" and
		// extension "jpg", while ".hidden" gives an empty base and "hidden".
		String[] name = allItems.get(position).toString().split("\\.");
		String fileName = name[0];
		for (int i = 1; i < name.length - 1; i++) {
			fileName = fileName.concat("." + name[i]);
		}
		// Too-long names keep lengths - 3 characters plus "..." and the extension with no dot; for
		// example, with lengths 10, "verylongname.txt" shows "verylon...txt". lengths must be at
		// least 3.
		if (fileName.length() > lengths) {

			if (name.length >= 2) {
				fileName = fileName.substring(0, lengths - 3)
						+ "..."
						+ name[name.length - 1];
			} else {
				fileName = fileName.substring(0, lengths - 3)
						+ "...";
			}
			holder.text.setText(fileName);
		} else {
			// Short names get their dot and extension back; a name with no dot shows unchanged.
			if (name.length >= 2) {
				fileName = fileName + "." + name[name.length - 1];
			}
			holder.text.setText(fileName);

		}

		if (type == 0)

		{
			// The tag holds the URI this row wants, which the image callback compares against to
			// detect recycling.
			holder.icon.setTag("file:/" + currentPathString);
			long file_size = f.length();

			// Checkboxes show only when the activity's own type is 1.
			if (collectionActivity.type == 1) {
				checkbox.setVisibility(View.VISIBLE);

			} else {
				checkbox.setVisibility(View.INVISIBLE);
			}
			// Directories show the folder icon and no size; files show the formatted
			// File.length().
			if (f.isDirectory()) {

				holder.icon.setImageBitmap(folder);
				holder.size.setVisibility(View.GONE);
			} else {

				holder.size.setVisibility(View.VISIBLE);
				holder.size.setText(Utilities.formatFileSize(file_size));

				if (tu.isVideoTypeByFilenameExtension(currentPathString)) {
					holder.icon.setImageBitmap(video);
				} else if (tu.isImageTypeByFilenameExtension(currentPathString)) {
					// Images load asynchronously from the file URI; other types get a fixed icon
					// by extension, tested in this order.
					imageLoader.displayImage("file:/" + currentPathString,
							holder.icon, options,
							new SimpleImageLoadingListener() {

								@Override
								public void onLoadingStarted(String imageUri,
										View view) {
									displayedImages.add(imageUri);
									super.onLoadingStarted(imageUri, view);
								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									if (loadedImage != null) {
										ImageView imageView = (ImageView) view;

										String fileName = imageView.getTag()
												.toString();

										// Still the same row, so the loaded bitmap fades in over
										// 500 ms.
										if (imageView.getTag()
												.equals(imageUri)) {
											FadeInBitmapDisplayer.animate(
													imageView, 500);
										} else {
											// the view was recycled for another item, show that item's icon
											File f = new File(imageView
													.getTag().toString()
													.substring(6));
											// substring(6) above strips the six-character "file:/"
											// prefix to get the reused row's path; the extension
											// tests below run on the full tag.
											if (f.isDirectory()) {
												Log.e("yes", imageView.getTag()
														.toString());
												imageView
														.setImageBitmap(folder);
											} else {

												if (tu.isVideoTypeByFilenameExtension(fileName)) {

													imageView
															.setImageBitmap(video);
												} else if (TypeUtil
														.isMusicTypeByFilenameExtension(fileName)) {

													imageView
															.setImageBitmap(music);
												} else if (TypeUtil.isDocTypeByFilenameExtension(fileName)) {

													int icon = TypeUtil
															.docByDrawable(fileName);

													imageView
															.setImageBitmap(document);
												} else if (TypeUtil.isPdfTypeByFilenameExtension(fileName)) {

													int icon = TypeUtil
															.docByDrawable(fileName);

													imageView
															.setImageBitmap(pdf);
												} else if (TypeUtil.isPptTypeByFilenameExtension(fileName)) {

													int icon = TypeUtil
															.docByDrawable(fileName);

													imageView
															.setImageBitmap(ppt);
												} else if (TypeUtil.isXlsTypeByFilenameExtension(fileName)) {

													int icon = TypeUtil
															.docByDrawable(fileName);

													imageView
															.setImageBitmap(xls);
												} else {

													Log.e("no", imageView
															.getTag()
															.toString()
															.substring(6));
													imageView.setImageBitmap(other);
												}

											}
										}
									}

								}
							});

				} else if (TypeUtil.isMusicTypeByFilenameExtension(currentPathString)) {
					holder.icon.setImageBitmap(music);
				} else if (TypeUtil.isDocTypeByFilenameExtension(currentPathString)) {

					int icon = TypeUtil.docByDrawable(currentPathString);

					holder.icon.setImageBitmap(document);
				} else if (TypeUtil.isPdfTypeByFilenameExtension(currentPathString)) {

					int icon = TypeUtil.docByDrawable(currentPathString);

					holder.icon.setImageBitmap(pdf);
				} else if (TypeUtil.isPptTypeByFilenameExtension(currentPathString)) {

					int icon = TypeUtil.docByDrawable(currentPathString);

					holder.icon.setImageBitmap(ppt);
				} else if (TypeUtil.isXlsTypeByFilenameExtension(currentPathString)) {

					int icon = TypeUtil.docByDrawable(currentPathString);

					holder.icon.setImageBitmap(xls);
				} else {

					holder.icon.setImageBitmap(other);
				}

			}
		} else {
			// The tag starts as the thumbnail URL so callbacks can spot reuse; folder rows
			// overwrite it with "folder".
			holder.icon.setTag(getRedownPhotoName(currentPathString));

			// Rows before folderItems.size() are folders: they get the folder icon, no checkbox
			// and an empty size.
			if (position < folderItems.size()) {
				holder.icon.setImageBitmap(folder);
				checkbox.setVisibility(View.INVISIBLE);
				holder.size.setText("");
				holder.icon.setTag("folder");

			} else {

				// File sizes are indexed from the first file; for example, with 3 folders,
				// position 5 reads fileSize index 2.
				holder.size.setText(fileSize.get(position - folderItems.size()));
				// Files are only checkable in EDIT_MODE and SEARCH_EDIT_MODE.
				if (folderView.modeType == FolderView.EDIT_MODE
						|| folderView.modeType == FolderView.SEARCH_EDIT_MODE) {

					checkbox.setVisibility(View.VISIBLE);
				} else {

					checkbox.setVisibility(View.INVISIBLE);
				}

				if (tu.isVideoTypeByFilenameExtension(currentPathString)) {

					holder.icon.setImageBitmap(video);
				} else if (tu.isImageTypeByFilenameExtension(currentPathString)) {
					// Copied into a final local so the listener can rebuild the full-photo URL.
					final String filePath = currentPathString;
					SimpleImageLoadingListener imageLoadingListener = new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(final String imageUri,
								View view) {
							displayedImages.add(imageUri);
							super.onLoadingStarted(imageUri, view);
						}

						// the thumbnail failed to load, fall back to the original photo
						@Override
						public void onLoadingFailed(final String imageUri,
								View view, FailReason failReason) {
							String Message = view != null ? view.getTag()
									.toString() : "";
							// Retries only when this view still wants the failed URI and that URI
							// was not already the full photo, so a failed fallback ends the chain;
							// the same listener handles the retry.
							if (Message.equals(imageUri)
									&& !imageUri.equals(gettruePhotoName(filePath))) {
								view.setTag(gettruePhotoName(filePath));
								imageLoader.displayImage(
										gettruePhotoName(filePath),
										(ImageView) view, options, this);

							}

						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {

							if (loadedImage != null) {
								ImageView imageView = (ImageView) view;

								String fileName = imageView.getTag().toString();

								// A different tag means the row was reused, so its icon is rebuilt
								// from the tag, where "folder" marks folder rows.
								if (!imageView.getTag().equals(imageUri)) {
									File f = new File(imageView.getTag()
											.toString().substring(6));
									if (fileName.equals("folder")) {
										Log.e("yes", imageView.getTag()
												.toString());
										imageView.setImageBitmap(folder);
									} else {

										if (tu.isVideoTypeByFilenameExtension(fileName)) {

											imageView
													.setImageBitmap(video);
										} else if (TypeUtil
												.isMusicTypeByFilenameExtension(fileName)) {

											imageView
													.setImageBitmap(music);
										} else if (TypeUtil.isDocumentTypeByFilenameExtension(fileName)) {

											// Document icons come from the resource that
											// docByDrawable returns for the tag, decoded on each
											// callback.
											int icon = TypeUtil
													.docByDrawable(fileName);
											Bitmap documentRecover = BitmapFactory
													.decodeResource(
															context.getResources(),
															icon);
											imageView
													.setImageBitmap(documentRecover);

										} else {

											imageView.setImageBitmap(other);
										}

									}
								}
							}

						}

					};

					// Starts with the thumbnail URL that was also stored as the tag.
					imageLoader.displayImage(
							getRedownPhotoName(currentPathString),
							holder.icon, options, imageLoadingListener);
				} else if (TypeUtil.isMusicTypeByFilenameExtension(currentPathString)) {

					holder.icon.setImageBitmap(music);
				} else if (TypeUtil.isDocumentTypeByFilenameExtension(currentPathString)) {

					// Decodes the resource that docByDrawable picks for this name on every bind.
					int icon = TypeUtil.docByDrawable(currentPathString);
					Bitmap documentRecover = BitmapFactory.decodeResource(
							context.getResources(), icon);

					holder.icon.setImageBitmap(documentRecover);
				} else {

					holder.icon.setImageBitmap(other);
				}

			}
		}
		// Re-applies the checked state after the branches above have changed the checkbox
		// visibility.
		if (state.get(position) == null) {
			checkbox.setChecked(false);
		} else {
			checkbox.setChecked(true);
		}

		return convertView;

	}

	/**
	 * Caches a row's name, size and icon views so recycled rows skip those lookups.
	 */
	private class ViewHolder {
		TextView text;
		TextView size;
		ImageView icon;
	}

	// URL of the thumbnail kept in the hidden folder on the server
	private String getRedownPhotoName(String imageFileName) {
		// Reads folderView, so it works only in folder mode. It appends to downloadIP the current
		// path, a fixed hidden-folder segment, the current path with "/"+Config.patition+"/"
		// removed, and then the name. For example, path "/P/a/" with partition "P" gives
		// downloadIP + "/P/a/" + segment + "a/" + "/" + name.
		String tempdirs = folderView.currentPath;
		String test = tempdirs.replace("/" + Config.patition + "/", "");
		return  Config.downloadIP + tempdirs + ".ExampleVendor/" + test
				+ "/" + imageFileName;
	}

	private String gettruePhotoName(String imageFileName) {
		// Builds the original photo's URL as downloadIP + currentPath + "/" + name, which
		// onLoadingFailed uses when the thumbnail fails.
		String tempdirs = folderView.currentPath;
		return  Config.downloadIP + tempdirs + "/"
				+ imageFileName;
	}
}
