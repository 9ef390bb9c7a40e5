/*
 * Shows a scrolling grid of photos bundled as app assets and lets the user open a photo's detail
 * screen, share it, or set it as wallpaper from a long-press context menu. onCreate sizes square
 * thumbnails from the display and connects the RecyclerView, the adapter and its view holders. The
 * holders report taps back through PhotoClickListener and build the context menu with the adapter
 * position as each item id. Wallpaper requests first pass a storage-permission check, keeping the
 * position in selectedPosition until the permission result arrives. applyWallpaper then copies the
 * asset into the public Pictures folder, finds or inserts its MediaStore row and offers an
 * attach-data chooser, or writes the asset straight to WallpaperManager. The wallpaperPending flag
 * is shared with the receiver, which shows a success toast only for changes started here.
 */
package com.torrafen.eske;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressWarnings({"ForLoopReplaceableByForEach", "unused", "ConstantConditions"})
public class Gallery194148 extends AndromoActivity implements PhotoClickListener
{
	// <editor-fold defaultstate="collapsed" desc="Variables">
	static
	{
		//If wallpapers are disabled via build flag, disable the wallpaper option at runtime
		boolean preventWallpaper = BuildFlags.isWallpaperPrevented();

		// Assigning these before their declarations below is legal, and the values stay, because
		// those declarations have no initializers; adding one would overwrite what is set here.
		// Both flags are static so the nested view holder can read them.
		shareEnabled = true;
		wallpaperEnabled = !preventWallpaper;
	}
	private static boolean shareEnabled;
	private static boolean wallpaperEnabled;

	ThumbnailAdapter adapter;
	// -1 means no placement has been resolved yet; onCreate resolves it once.
	int adPlacementId = -1;
	private int lastPosition = -1;
	// Set just before WallpaperManager.setStream and cleared on failure or after the receiver
	// shows its toast, so the toast only follows a change this activity made.
	private boolean wallpaperPending = false;
	protected RecyclerView.LayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	// Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
	private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
	// Side length in pixels of each square thumbnail, computed in onCreate and handed to the
	// adapter.
	private int thumbnailSize = 0;
	// Set to 2 before the rationale dialog so its OK button requests with the same code that
	// onRequestPermissionsResult handles.
	int permissionRequestCode;
	private int spanCount = 0;
	// Keeps the long-pressed position across the asynchronous permission request so the grant
	// callback knows which photo to apply.
	private int selectedPosition;
	// 1 gives a grid with spacing between cells; 0 or any other value gives a single-column list.
	private int layoutType = 1;
	// </editor-fold>

	@SuppressWarnings("SameParameterValue")
	private Uri copyAssetToPictures(int position, boolean fullSize)
	{
		String photoFile = getPhotoPath(position);
		Uri imageUri = null;
		File destinationFile = null;
		if (photoFile != "")
		{
			Uri uri = Uri.parse(photoFile);
			if (uri != null)
			{
				String initialName = uri.getLastPathSegment();
				// The extension keeps its dot and comes from the last dot only, so "a.b.jpg" gives
				// ".jpg".
				String extension = initialName.substring(initialName.lastIndexOf("."));
				if (fullSize)
				{
					if (initialName == null || "".equals(initialName))
					{
						initialName = "wallpaper";
						extension = ".jpg";
					}
					else
					{
						extension = initialName.substring(initialName.lastIndexOf("."));
						initialName = "wallpaper";
					}
				}
				else
				{
					if (initialName == null || "".equals(initialName))
					{
						initialName = "image";
						extension = ".jpg";
					}
				}

				File storagePath;

				// FROYO and later ask the platform for the public Pictures folder; earlier
				// releases build the same location by hand under the external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
					storagePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "ESKE SONG");
				else
					storagePath = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "ESKE SONG");
				if (!storagePath.exists())
					storagePath.mkdirs();

				String path = storagePath.getAbsolutePath();

				//Find a unique filename
				if (path != null)
					path = uniqueFilePath(path, initialName, extension);

				if (path != null)
				{
					imageUri = Uri.parse(path);
					if (imageUri != null)
					{
						destinationFile = new File(imageUri.getPath());
					}
				}
				if (destinationFile != null)
				{
					try
					{
						//Copy the asset into the destination file
						AssetManager manager = getResources().getAssets();
						// An asset that cannot be opened as a file descriptor makes openFd throw
						// an IOException, which ends in the catch below.
						AssetFileDescriptor descriptor = manager.openFd(photoFile);
						copyStream(descriptor, destinationFile);
						//Inform the media scanner of the added file
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri);
						sendBroadcast(mediaScanIntent);
					}
					catch (IOException e)
					{
						e.printStackTrace();
						// The partly written copy is removed and null is returned so the caller
						// shows the failure toast.
						destinationFile.delete();
						imageUri = null;
					}
				}
			}
		}
		// Returns null when the asset path is empty, no destination could be built or the copy
		// failed; a partly copied file is deleted.
		return imageUri;
	}

	private static String uniqueFilePath(String filePath, String initialName, String postfix)
	{
		// Puts a counter between the name and the postfix until no file exists: wallpaper.jpg,
		// then wallpaper1.jpg, then wallpaper2.jpg.
		String fileName = initialName + postfix;
		File f = new File(filePath, fileName);
		int postfixCount = 0;
		while (f.exists())
		{
			postfixCount += 1;
			fileName = initialName + postfixCount + postfix;
			f = new File(filePath, fileName);
		}
		return "file://" + filePath + File.separator + fileName;
	}

	private static void copyStream(AssetFileDescriptor assetFd, File output) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;
		try
		{
			// Copies in 8 KB chunks until read returns -1 at the end of the asset.
			byte[] buf = new byte[8192];
			in = new BufferedInputStream(assetFd.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(output));

			int len;
			while ((len = in.read(buf)) != -1)
			{
				out.write(buf, 0, len);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Rethrown after logging so copyAssetToPictures can delete the destination file.
			throw e;
		}
		finally
		{
			try
			{
				if (in != null)
				{
					in.close();
				}
				if (out != null)
				{
					// Closing the buffered output flushes its last bytes, so a late write error
					// shows up here as an IOException.
					out.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
	}

	private String getPhotoPath(int position)
	{
		Resources resources = getResources();
		// Returns "" for an empty array entry, and callers take that as no photo. Positions come
		// from the adapter, which lists R.array.Gallery194148_photo_index_files, so the two arrays
		// are expected to match index by index; an index past the end throws.
		String[] photoFiles = resources.getStringArray(R.array.Gallery194148_photo_files);
		if (!"".equals(photoFiles[position]))
		{
			return "Gallery194148/gallery_927314_683406_194148/" + photoFiles[position];
		}
		else
			return "";
	}

	@SuppressWarnings("StatementWithEmptyBody")
	private void applyWallpaper(int position)
	{
		if (wallpaperEnabled)
		{
			// On GINGERBREAD and later, or when the helper allows a set-as chooser, the photo goes
			// through MediaStore and a chooser; otherwise the else branch streams the asset
			// straight into WallpaperManager.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.canUseSetAsChooser())
			{
				if (wallpaperEnabled)
				{
					String photoFile = getPhotoPath(position);
					if (photoFile != "")
					{
						//Build a file in the pictures folder for this bitmap file, copy our asset in, and then call
						//the intent.
						Uri imageUri = copyAssetToPictures(position, wallpaperEnabled);
						if (imageUri == null)
						{
							Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
							return;
						}
						Uri toUri = null;
						File destinationFile = new File(imageUri.getPath());
						String absolutePath = destinationFile.getAbsolutePath();
						String[] projection = new String[]
								{
										MediaStore.Images.Media._ID
								};
						ContentResolver resolver = this.getContentResolver();
						Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.DATA + "=? ", new String[]
								{
										absolutePath
								}, null);
						if (cursor != null && cursor.moveToFirst())
						{
							//Cursor provides the media id of the copied file
							int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
							toUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
						}
						else
						{
							// When the scanner has not indexed the copy yet, a row pointing at the
							// file is inserted so there is still a content URI to hand out.
							if (destinationFile.exists())
							{
								ContentValues filevalues = new ContentValues();
								filevalues.put(MediaStore.MediaColumns.DATA, absolutePath);
								toUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filevalues);
							}
						}
						if (cursor != null)
						{
							cursor.close();
						}
						if (toUri != null)
						{
							// ATTACH_DATA with a chooser lets the user pick an app to use the
							// image; the grant flags let that app open the content URI.
							Intent intent = new Intent("android.intent.action.ATTACH_DATA");
							intent.setDataAndType(toUri, "image/*");
							intent.putExtra("mimeType", "image/*");
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
							chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							try
							{
								startActivity(chooser);
							}
							catch (android.content.ActivityNotFoundException e)
							{
								//If it fails, then possibly retry using an alternate method.
								boolean fallbackMethod = WallpaperHelper.hasFallback();
								if (fallbackMethod)
								{
									WallpaperHelper.applyFallback(this);
								}
								else
								{
									try
									{
										{
											String photoFile1 = getPhotoPath(position);
											if (photoFile1 != "")
											{
												try
												{
													// Set before setStream so the WALLPAPER_CHANGED
													// broadcast that follows finds the flag already true
													// and shows the success toast.
													wallpaperPending = true;
													InputStream photoStream = getResources().getAssets().open(photoFile1);
													WallpaperManager wm = WallpaperManager.getInstance(this);
													try
													{
														wm.setStream(photoStream);
													}
													finally
													{
														photoStream.close();
													}
												}
												catch (IOException e1)
												{
													wallpaperPending = false;
													Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
												}
											}
										}
									}
									catch (NullPointerException ignored)
									{
									}
								}
							}
						}
					}
				}
			}
			else
			{
				String photoFile = getPhotoPath(position);
				if (photoFile != "")
				{
					try
					{
						// Same ordering as the fallback branch: the flag is raised first and
						// cleared again if the stream fails.
						wallpaperPending = true;
						InputStream photoStream = getResources().getAssets().open(photoFile);
						WallpaperManager wm = WallpaperManager.getInstance(this);
						try
						{
							wm.setStream(photoStream);
						}
						finally
						{
							photoStream.close();
						}
					}
					catch (IOException e1)
					{
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	@Override
	public final void openPhotoDetail(int position)
	{
		try
		{
			// The detail screen is looked up by name; if the class is absent the tap does nothing.
			Class target = Class.forName("com.torrafen.eske.Gallery194148_Content");
			Intent intent = new Intent(this, target);
			// CLEAR_TOP brings an existing detail screen back to the front instead of stacking a
			// new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// The detail screen reads the selected photo from the index_position extra.
			intent.putExtra("index_position", position);
			DetailNavigator.start(this, intent);
		}
		catch (ClassNotFoundException ignored)
		{
		}
	}

	// <editor-fold defaultstate="collapsed" desc="Lifecycle Overrides">

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery194148_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo Index";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.canReachParent(this, "material");
	}

	@SuppressWarnings("SimplifiableIfStatement")
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@SuppressWarnings("MethodWithTooManyBranches")
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the adapter position and the group id picks the action: 1 sets the
		// wallpaper, 3 shares, 2 does nothing. -1 is RecyclerView.NO_POSITION, which is passed on
		// to the superclass.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case 2:
				break;
			case 3:
				if (shareEnabled)
				{
					Intent intent = null;
					if (shareEnabled)
					{
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("image/jpeg");

						String photoFile = getPhotoPath(position);
						if (photoFile != "")
						{
							// The stream URI is the app's FileAssetProvider authority followed by
							// the asset path, so receiving apps read the asset through that
							// provider.
							intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.torrafen.eske.provider.FileAssetProvider" + "/" + photoFile));
							intent = Intent.createChooser(intent, getString(R.string.share_using));
						}
						else
						{
							// An empty array entry starts nothing, yet the menu selection still
							// counts as handled.
							intent = null;
						}
					}
					if (intent != null)
					{
						startActivity(intent);
					}
					return true;
				}
				break;
			case 1:
				if (wallpaperEnabled)
				{
					// Code and position are saved first because a missing permission means the
					// result only arrives later in onRequestPermissionsResult.
					permissionRequestCode = 2;
					selectedPosition = position;
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
					{
						// Should we show an explanation?
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
						{
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// Only the OK button requests the permission; Cancel closes
									// the dialog and the wallpaper is not applied.
									switch (which)
									{
										case DialogInterface.BUTTON_POSITIVE:


											//Prompt the user once explanation has been shown
											ActivityCompat.requestPermissions(Gallery194148.this, new String[]
													{
															Manifest.permission.WRITE_EXTERNAL_STORAGE
													}, permissionRequestCode);
											break;
									}
								}
							};
							String text = getString(R.string.file_save_permission_request);

							android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);
							builder.create().show();
						}
						else
						{
							// No explanation needed, we can request the permission.
							ActivityCompat.requestPermissions(this, new String[]
									{
											Manifest.permission.WRITE_EXTERNAL_STORAGE
									}, 2);
						}
					}
					else
						applyWallpaper(selectedPosition);
					return true;
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Group 2 and actions whose flag is off end here and are still reported as handled.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//Receive notifications that the wallpaper has been successfully set.
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered before any wallpaper action can run so its broadcast is not missed.
		registerReceiver(wallpaperReceiver, filter);

		if (adPlacementId == -1)
			adPlacementId = AdUnitResolver.resolve(this);

		setToolbarTitle(R.string.Gallery194148_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		if (recyclerView != null)
		{
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// Worked example for a 1000x1920 display: min(333, 640) = 333, then 1000 / 333 = 3
			// columns, which is below 3.003 so it rounds up to 4, and each thumbnail is 1000 / 4 =
			// 250. On 1080x1920 the result stays at 3 columns of 360.
			thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			spanCount = display.getWidth() / thumbnailSize;
			if (spanCount < display.getWidth() / (double) thumbnailSize)
				spanCount += 1;
			thumbnailSize = display.getWidth() / spanCount;

			//use this setting to improve performance if you know that changes
			//in content do not change the layout size of the RecyclerView
			recyclerView.setHasFixedSize(true);

			//pick the layout manager for the layout type
			LinearLayoutManager layoutManager;
			// GridLayoutManager extends LinearLayoutManager, so one variable can hold either
			// choice.
			switch (layoutType)
			{
				case 0:
					layoutManager = new LinearLayoutManager(this);
					break;
				case 1:
					layoutManager = new GridLayoutManager(this, spanCount);
					break;
				default:
					layoutManager = new LinearLayoutManager(this);
					break;
			}
			this.layoutManager = layoutManager;
			recyclerView.setLayoutManager(layoutManager);
			adapter = new ThumbnailAdapter(this, thumbnailSize, this);

			// Spacing between cells is added only in grid mode.
			if (layoutType == 1)
			{
				SpacingItemDecoration decoration = new SpacingItemDecoration(this, 4.0F);
				recyclerView.addItemDecoration(decoration);
			}

			recyclerView.setAdapter(adapter);
		}

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdBannerLoader.load(this, contentLayout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads into the same container that onCreate used.
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdBannerLoader.load(this, contentAdLayout);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Matches the registration in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 2:
				{
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						applyWallpaper(selectedPosition);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void setContentView()
	{
		// onCreate looks up R.id.recycler and R.id.contentAdLayout in this layout; without the
		// recycler the grid is never set up.
		setContentView(R.layout.photo_index_main);
	}
	// </editor-fold>

	private final class WallpaperSetReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			// WALLPAPER_CHANGED fires for any wallpaper change, so the flag limits the toast to
			// changes made through setStream here. The chooser path never raises the flag and
			// shows no toast.
			if (wallpaperPending)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	public static final class ThumbnailAdapter extends RecyclerView.Adapter
	{
		int fileArrayId;
		Resources resources;
		String[] photoFiles;
		private final LayoutInflater inflater;
		private PhotoClickListener listener;
		private int thumbnailSize;
		private BitmapLoader imageLoader = null;

		public ThumbnailAdapter(Context context, int size, PhotoClickListener listener)
		{
			// The asset list is read once here; getItemCount and each bind use that same array.
			this.fileArrayId = R.array.Gallery194148_photo_index_files;
			inflater = LayoutInflater.from(context);
			imageLoader = BitmapLoader.getInstance(context);
			resources = context.getResources();
			photoFiles = resources.getStringArray(fileArrayId);
			this.thumbnailSize = size;
			this.listener = listener;
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
			return new ThumbnailViewHolder(view, thumbnailSize, this.listener);
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			ThumbnailViewHolder viewHolder = (ThumbnailViewHolder) holder;
			if (viewHolder != null)
			{
				if (viewHolder.thumbnail != null)
				{
					// The full asset path is used both as the loader key and as the view's tag.
					String photoFile = "Gallery194148/gallery_927314_683406_194148/" + photoFiles[position];
					ThumbnailLoadTask task = new ThumbnailLoadTask(viewHolder.thumbnail, photoFile);
					// The tag records which asset the view is waiting for and is cleared when
					// getDrawable returns a drawable at once.
					viewHolder.thumbnail.setTag(photoFile);
					BitmapDrawable drawable = imageLoader.getDrawable(photoFile, task);
					if (drawable != null)
					{
						viewHolder.thumbnail.setImageDrawable(drawable);
						viewHolder.thumbnail.setTag(null);
					}
				}
			}
		}

		@Override
		public final int getItemCount()
		{
			return photoFiles.length;
		}

		public static final class ThumbnailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
		{
			ImageView thumbnail = null;
			private PhotoClickListener clickListener;

			public ThumbnailViewHolder(View v, int thumbnailSize, PhotoClickListener listener)
			{
				super(v);
				clickListener = listener;
				v.setOnClickListener(this);

				// The context menu is attached only when at least one of its two actions is
				// enabled.
				if ((Gallery194148.wallpaperEnabled) || (Gallery194148.shareEnabled))
					v.setOnCreateContextMenuListener(this);

				//This index needs to correspond to the ImageView ID as returned by the layout.
				thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
				if (thumbnail != null)
				{
					// Every thumbnail is a square of the size worked out in onCreate.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize);
					thumbnail.setLayoutParams(params);
				}
			}

			@Override
			public final void onClick(View v)
			{
				//When a photo is clicked, tell the parent to open the content view of the selected photo.
				if (clickListener != null)
				{
					// The position is read on each click rather than kept, so it stays right after
					// items move.
					int position = getAdapterPosition();
					clickListener.openPhotoDetail(position);
				}
			}

			@Override
			public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				//Add context menu items related to items, and their position within the grid.
				int position = getAdapterPosition();

				// Group ids 1 and 3 must match the cases in onContextItemSelected, and the item id
				// carries the position.
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if (Gallery194148.wallpaperEnabled)
					menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
				if (Gallery194148.shareEnabled)
					menu.add(3, position, 0, R.string.photo_context_menu_share);
			}
		}
	}
}
