/*
 * An Android activity that shows one book's pages in a swipeable pager and lets the user edit
 * them: add or delete pages, set a page image from the camera or gallery, and record a page sound.
 * The book comes either from saved instance state or from the library by the index in the
 * launching intent, and that happens in onLibraryCreated. Only then is the pager built and any
 * deferred image result from onActivityResult applied. Each edit changes the shared book object,
 * then saveBook writes it on a background task and refreshes the pager on the UI thread. Taps
 * toggle the system bars and tool panel, while a page change or long press plays the page's sound.
 */
package com.syreto.bookcreator.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.syreto.bookcreator.BookCreator;
import com.syreto.bookcreator.BookCreatorListener;
import com.syreto.bookcreator.R;
import com.syreto.bookcreator.Utils;
import com.syreto.bookcreator.library.book.Book;
import com.syreto.bookcreator.library.book.Page;
import com.syreto.bookcreator.ui.fragments.PageFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.concurrent.TimeUnit;

public class BookActivity extends ActionBarActivity implements BookCreatorListener, GestureDetector.OnGestureListener {

	/**
	 * Request codes that let onActivityResult tell a gallery pick from a camera capture.
	 */
	private static final int SELECT_IMAGE = 1;
	private static final int SELECT_TAKE_IMAGE = 2;

	/**
	 * Prefixes given to generateNewFilename for stored image and sound files.
	 */
	private static final String PREFIX_IMAGE = "image_";
	private static final String PREFIX_SOUND = "sound_";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String SAVED_STATE_CURRENT_BOOK = "SAVED_STATE_CURRENT_BOOK";
	private static final String SAVED_STATE_CURRENT_PAGE = "SAVED_STATE_CURRENT_PAGE";
	private static final String SAVED_STATE_NEW_IMAGE_PATH = "SAVED_STATE_NEW_IMAGE_PATH";

	/**
	 * Logical state of the tool panel, set even when editing is locked, so the tap toggle keeps
	 * alternating.
	 */
	private boolean toolsShowing;
	private BookCreator bookCreator;
	private Book book;
	private ViewPager pager;
	private MediaPlayer mediaPlayer;
	/**
	 * Index of the page that edits and sound playback apply to; kept in step by onPageSelected and
	 * onPause.
	 */
	private int currentPage;
	private float lastX;

	/**
	 * Kept so the camera and gallery handlers can dismiss the chooser dialog after launching.
	 */
	private Dialog selectImageSourceDialog;
	/**
	 * Absolute path the camera is told to write to; the capture result is read from here, not from
	 * the result intent, so it is kept across recreation.
	 */
	private String newImagePath;

	private MediaRecorder mediaRecorder;
	private boolean isRecording;
	/**
	 * Full path of the recording in progress; stopRecording attaches it to the page and clears it.
	 */
	private String soundFilename;

	private GestureDetectorCompat detector;

	private static final String TAG = BookActivity.class.getSimpleName();

	/**
	 * Seconds since the epoch plus a random 0..4095, e.g. now = 1000 and rand = 17 give
	 * "image_1000_17"; callers append the extension.
	 */
	private String generateNewFilename(String prefix) {
		long now = System.currentTimeMillis() / 1000;
		int rand = (int) (Math.random() * 4096);
		return prefix + now + "_" + rand;
	}

	private void loadBook() {
		// Posted to the UI thread so the views are touched from that thread whichever thread calls
		// loadBook.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Loading book pages");
				// Set the title of the activity
				setTitle(getString(R.string.title_activity_book) + " - "
						+ book.getTitle());

				// Set up adapter for client
				pager.setAdapter(new BookPagerAdapter(getSupportFragmentManager(), book));

				// Listen for page changes on viewPager
				pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageSelected(int position) {
						// The previous page's sound is stopped before the newly selected page's
						// sound is queued.
						currentPage = position;
						stopPlayingSound();
						playSound(position);
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});

				// Setup tap to show UI
				pager.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Every touch goes to the gesture detector for taps and long presses, then
						// to the pager so swiping still works.
						detector.onTouchEvent(event);
						return pager.onTouchEvent(event);
					}
				});

				// Set focus on correct page
				pager.setCurrentItem(currentPage);
				// Play the sound of the current page
				playSound(currentPage);
			}
		};
		runOnUiThread(r);
	}

	/**
	 * Call doPlaySound on a background thread.
	 */
	private void playSound(final int index) {
		// Playback starts about 500 ms after the call; an interrupt only cuts the wait short.
		AsyncTask task = new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}

				doPlaySound(index);
				return null;
			}
		};
		task.execute();
	}

	private void stopPlayingSound() {
		try {
			// After the first call the field is null, so further calls do nothing.
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} catch (IllegalStateException ise) {
			ise.printStackTrace();
		}
	}

	/**
	 * Runs on the AsyncTask thread, which is why the blocking prepare call is acceptable here.
	 */
	private void doPlaySound(final int index) {
		// The index was taken when the task was queued; the page may have been deleted since.
		if (index >= book.getPages().size()) {
			return;
		}
		final Page page = book.getPage(index);

		// Verify sound file exists
		File soundFile = new File(bookCreator.getLibrary()
				.getLibraryDirectory() + "/" + book.getTitle() + "/"
				+ page.getSoundPath());

		// A missing file, or a path naming a directory, only logs a warning and plays nothing.
		if (soundFile.exists() && soundFile.isFile()) {
			// A sound still playing from an earlier task is stopped before its player is replaced.
			stopPlayingSound();
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
				FileInputStream fis = new FileInputStream(
						soundFile.getAbsolutePath());
				try {
					mediaPlayer.setDataSource(fis.getFD());
				} finally {
					// The stream is closed once setDataSource has returned, since the player has
					// its descriptor by then.
					fis.close();
				}
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (Exception e) {
				// On any failure the half-built player is released, so the field never keeps an
				// unusable player.
				e.printStackTrace();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} else {
			Log.w(TAG, "Unable to find sound: " + soundFile.getPath());
		}
	}

	private String getExtension(String mimetype) {
		String extension;
		// Matching is by substring, so "image/JPEG" gives ".jpg". Anything unmatched gives
		// ".unknown", as does a null mimetype.
		mimetype = mimetype == null ? "" : mimetype.toLowerCase();
		if (mimetype.contains("jpeg") || mimetype.contains("jpg")) {
			extension = ".jpg";
		} else if (mimetype.contains("png")) {
			extension = ".png";
		} else if (mimetype.contains("gif")) {
			extension = ".gif";
		} else {
			extension = ".unknown";
		}
		return extension;
	}

	/**
	 * Reads the MIME_TYPE column of the first row; returns null when the query gives no cursor or
	 * no rows, which getExtension turns into ".unknown".
	 */
	private String getMimeType(Uri uri) {
		String mimeType = null;
		String[] proj = { MediaStore.Images.Media.MIME_TYPE };
		Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				mimeType = cursor.getString(0);
			}
			cursor.close();
		}
		return mimeType;
	}

	@SuppressLint("NewApi")
	private void hideSystemUI() {
		View decorView = getWindow().getDecorView();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The HIDE flags remove the status and navigation bars, IMMERSIVE lets a swipe bring
			// them back, and the LAYOUT flags keep content full screen so it does not jump. Before
			// Honeycomb nothing changes.
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE);
		}
	}

	private void hideToolsUI() {
		View tools = this.findViewById(R.id.toolsLayout);
		// The panel is made invisible at once; the slide-out animation plays only when editing is
		// allowed.
		tools.setVisibility(View.INVISIBLE);

		if (!bookCreator.isLockedForEditing()) {
			Animation outAnim = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.out_to_right);
			tools.startAnimation(outAnim);
		}

		toolsShowing = false;
	}

	@SuppressLint("NewApi")
	private void showSystemUI() {
		View decorView = getWindow().getDecorView();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Keeps the layout flags but drops the hide flags, so the bars reappear over the
			// content without a relayout.
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}

	private void showToolsUI() {
		// When editing is locked the panel stays hidden, yet toolsShowing still becomes true so
		// the next tap takes the hide branch.
		if (!bookCreator.isLockedForEditing()) {
			View tools = this.findViewById(R.id.toolsLayout);
			tools.setVisibility(View.VISIBLE);
			Animation inAnim = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.in_from_right);
			tools.startAnimation(inAnim);
		}

		toolsShowing = true;
	}

	private void saveBook() {
		saveBook(null);
	}

	/**
	 * The library save runs off the UI thread. Its result is posted back to refresh the pager and
	 * toast either the given reason or book_not_saved.
	 */
	private void saveBook(final String reason) {
		AsyncTask task = new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				final boolean success = bookCreator
						.getLibrary().saveBook(book);

				Runnable r = new Runnable() {
					@Override
					public void run() {
						if (success) {
							// Refreshing only on success keeps the pager from showing a page list
							// the save did not write.
							pager.getAdapter().notifyDataSetChanged();
							if (reason != null) {
								Toast toast = Toast.makeText(
										getApplicationContext(), reason,
										Toast.LENGTH_SHORT);
								toast.show();
							}
						} else {
							Toast toast = Toast.makeText(
									getApplicationContext(),
									getString(R.string.book_not_saved),
									Toast.LENGTH_SHORT);
							toast.show();
						}
					}
				};
				runOnUiThread(r);

				return null;
			}
		};

		task.execute();
	}

	private void startRecording() {

		Log.d(TAG, "startRecording");

		// MediaRecorder needs the source before the format and the format before the encoder,
		// output file and prepare, which is the order used here.
		mediaRecorder = new MediaRecorder();

		try {
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
			mediaRecorder
					.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			// Produces a path such as <book dir>/sound_1000_17.3gp inside the book's directory.
			soundFilename = bookCreator
					.getLibrary().getBookDirectoryPath(
							book)
					+ "/"
					+ generateNewFilename(PREFIX_SOUND)
					+ ".3gp";
			mediaRecorder
					.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			mediaRecorder.setOutputFile(soundFilename);
			mediaRecorder.prepare();
			mediaRecorder.start();

			// Set only after start succeeds, so a failed start leaves the record button in its
			// idle state.
			isRecording = true;

			ImageView recordImageView = (ImageView) this
					.findViewById(R.id.recordImage);
			recordImageView
					.setImageResource(R.drawable.perm_group_microphone_recording);

			Toast toast = Toast.makeText(getApplicationContext(),
					getString(R.string.recording_started), Toast.LENGTH_SHORT);
			toast.show();
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the recorder is released and cleared; soundFilename keeps the unused path
			// until the next start replaces it.
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}

	/**
	 * The recording is attached to the current page only if stop and release succeed. In both
	 * outcomes the icon, toast and recorder field are reset, and isRecording is cleared even when
	 * no recorder existed.
	 */
	private void stopRecording() {
		Log.d(TAG, "stopRecording");

		if (mediaRecorder != null) {
			try {
				mediaRecorder.stop();
				mediaRecorder.release();
				if (soundFilename != null) {
					updateSound(soundFilename);
				}
				soundFilename = null;
			} catch (Exception e) {
				e.printStackTrace();
				mediaRecorder.release();
			}

			ImageView recordImageView = (ImageView) this
					.findViewById(R.id.recordImage);
			recordImageView.setImageResource(R.drawable.perm_group_microphone);

			Toast toast = Toast.makeText(getApplicationContext(),
					getString(R.string.recording_stopped), Toast.LENGTH_SHORT);
			toast.show();

			mediaRecorder = null;
		}

		isRecording = false;
	}

	/**
	 * Copies through a 16 KiB direct buffer and returns true only if no IOException occurred.
	 */
	private boolean writeToFile(InputStream inputStream, File outFile) {
		boolean success = false;
		try {
			ReadableByteChannel inputChannel = Channels
					.newChannel(inputStream);

			FileOutputStream fos = new FileOutputStream(outFile);
			FileChannel outputChannel = fos.getChannel();

			ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024);
			while (inputChannel.read(buffer) != -1) {
				buffer.flip();
				outputChannel.write(buffer);
				// compact keeps any bytes the channel did not accept, so they are written on the
				// next round.
				buffer.compact();
			}

			// After end of input, the bytes left in the buffer from the last round are written
			// out.
			buffer.flip();
			while (buffer.hasRemaining()) {
				outputChannel.write(buffer);
			}

			inputChannel.close();
			outputChannel.close();

			success = true;
		} catch (FileNotFoundException fe) {
			fe.printStackTrace();
		} catch (IOException ie) {
			ie.printStackTrace();
		}
		return success;
	}

	private String uriToPath(Uri uri) {
		String path;
		// Content URIs are resolved through the DATA column; any other scheme uses the URI's path
		// part.
		if ("content".equals(uri.getScheme())) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(uri, projection, null,
					null, null);
			cursor.moveToFirst();
			path = cursor.getString(0);
			cursor.close();
		} else {
			path = uri.getPath();
		}
		return path;
	}

	/**
	 * Deletes the current image file of the page at index, resolved against the book directory; a
	 * missing file is skipped and a failed delete is only logged.
	 */
	private void deleteOldImage(int index) {
		File oldFile = new File(bookCreator.getLibrary()
				.getBookDirectoryPath(book)
				+ "/" + book.getPage(index).getImagePath());
		if (oldFile.exists() && oldFile.isFile()) {
			boolean fileDeleted = oldFile.delete();
			if (fileDeleted) {
				Log.d(TAG, "deleted old image");
			} else {
				Log.w(TAG, "unable to delete old image");
			}
		}
	}

	/**
	 * Same as deleteOldImage, but for the page's sound file.
	 */
	private void deleteOldSound(final int index) {
		File oldFile = new File(bookCreator.getLibrary()
				.getBookDirectoryPath(book)
				+ "/" + book.getPage(index).getSoundPath());
		if (oldFile.exists() && oldFile.isFile()) {
			boolean fileDeleted = oldFile.delete();
			if (fileDeleted) {
				Log.d(TAG, "deleted old sound");
			} else {
				Log.w(TAG, "unable to delete old sound");
			}
		}
	}

	private void updatePage(final File newFile) {

		// The old image is deleted and the page updated only when the new file is really there.
		if (newFile.exists() && newFile.isFile()) {
			Log.d(TAG, "Ok, new file seems to exist");

			deleteOldImage(currentPage);

			// Update the book with the new image
			Page page = book.getPage(currentPage);
			// Only the file name is stored, since page paths are resolved against the book
			// directory.
			page.setImagePath(newFile.getName());

			saveBook();
		} else {
			Log.d(TAG, "Gah, new file doesn't exist!");
		}
	}

	private void updateSound(final String path) {
		deleteOldSound(currentPage);

		// Update the book with the new sound
		Page page = book.getPage(currentPage);
		// Keeps only the name after the last slash, e.g. "/x/book/sound_1000_17.3gp" becomes
		// "sound_1000_17.3gp".
		page.setSoundPath(path.substring(path.lastIndexOf("/") + 1));

		saveBook();
	}

	public void onDeletePageClicked(View view) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(getString(R.string.delete_page));
		builder.setMessage(getString(R.string.really_delete_page));
		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The page's files are removed before the page itself, while its paths can
						// still be read.
						deleteOldImage(currentPage);
						deleteOldSound(currentPage);

						book.removePage(currentPage);
						// The book is never left empty; a blank page replaces the last one
						// deleted.
						if (book.getPages().size() == 0) {
							Page page = new Page();
							book.addPage(page);
						}

						pager.getAdapter().notifyDataSetChanged();

						// Steps back one page unless on the first, e.g. deleting index 2 of 3
						// selects index 1; deleting index 0 stays at 0, now showing the former
						// second page.
						if (currentPage > 0) {
							currentPage = currentPage - 1;
						}
						pager.setCurrentItem(currentPage);

						saveBook(getString(R.string.page_deleted));
					}
				});

		builder.setNegativeButton(getString(R.string.cancel), null);

		builder.show();
	}

	public void onNewPageClicked(View view) {
		Page page = new Page();
		// Inserts right after the current page, e.g. at index 1 the new page lands at index 2 and
		// is then selected.
		book.addPage(page, currentPage + 1);
		pager.getAdapter().notifyDataSetChanged();
		pager.setCurrentItem(currentPage + 1);

		saveBook(getString(R.string.new_page_added));
	}

	public void onNewPictureFromCameraClicked(View view) {
		Intent intent = new Intent();
		intent.setAction("android.media.action.IMAGE_CAPTURE");

		// The target file is chosen before the camera starts, and its path is remembered for the
		// SELECT_TAKE_IMAGE result.
		File file = new File(bookCreator.getLibrary()
				.getBookDirectoryPath(book)
				+ "/" + generateNewFilename(PREFIX_IMAGE) + ".jpg");
		newImagePath = file.getAbsolutePath();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		startActivityForResult(Intent.createChooser(intent, "Take image"),
				SELECT_TAKE_IMAGE);

		if (selectImageSourceDialog != null) {
			selectImageSourceDialog.dismiss();
			selectImageSourceDialog = null;
		}
	}

	public void onNewPictureFromGalleryClicked(View view) {
		Intent intent = new Intent();
		// Any image type may be picked; the chosen URI arrives in onActivityResult as the intent's
		// data.
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select image"),
				SELECT_IMAGE);

		if (selectImageSourceDialog != null) {
			selectImageSourceDialog.dismiss();
			selectImageSourceDialog = null;
		}
	}

	public void onRecordClicked(View view) {
		if (isRecording) {
			stopRecording();
		} else {
			startRecording();
		}
	}

	public void onSetImageClicked(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(getLayoutInflater().inflate(
				R.layout.dialog_select_image_source, null));
		// Reference kept so the camera and gallery handlers can dismiss this dialog.
		selectImageSourceDialog = builder.create();
		selectImageSourceDialog.show();
	}

	/**
	 * Called internally when onSystemUiVisibilityChanged fires. See setOnSystemUiVisibilityChangeListener in
	 * onCreate.
	 */
	public void onSystemUiVisibilityChangeInternal(int visibility) {
		// A clear FULLSCREEN bit means the bars are visible, so the tool panel follows them
		// whenever the system shows or hides them.
		if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
			showToolsUI();
		} else {
			hideToolsUI();
		}
	}

	/**
	 * Holds the latest activity result until the book is available; a newer result replaces an
	 * unexecuted one.
	 */
	private AsyncTask pendingActivityResultTask;

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {

		// The task is executed in onLibraryCreated once the book is loaded
		pendingActivityResultTask = new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				Log.d(TAG, "onActivityResult");

				if (resultCode == Activity.RESULT_OK) {
					Log.d(TAG, "Result ok");
					if (requestCode == SELECT_IMAGE) {
						// The picked content is copied into the book directory under a new name
						// whose extension comes from its MIME type.
						Uri uri = Uri.parse(data.getDataString());
						Log.d(TAG, "uri=" + uri.toString());
						try {
							String mimeType = getMimeType(uri);
							String extension = getExtension(mimeType);

							String imagePath = bookCreator
									.getLibrary().getBookDirectoryPath(
											book)
									+ "/"
									+ generateNewFilename(PREFIX_IMAGE)
									+ extension;
							File newFile = new File(imagePath);
							// A failed copy leaves the page and its old image as they were.
							if (writeToFile(getContentResolver()
									.openInputStream(uri), newFile)) {
								// The copied file's path is passed to
								// Utils.decodeAndRotateSampledBitmapToFile before the page points
								// at it.
								Utils.decodeAndRotateSampledBitmapToFile(imagePath);

								updatePage(newFile);
							}
						} catch (Exception fe) {
							fe.printStackTrace();
						}
					} else if (requestCode == SELECT_TAKE_IMAGE) {
						Log.d(TAG, "the save image path is " + newImagePath);
						// The camera has already written to newImagePath, so no copy is needed;
						// updatePage skips the page if the file is absent.
						File newFile = new File(newImagePath);
						Utils.decodeAndRotateSampledBitmapToFile(newFile
								.getAbsolutePath());
						updatePage(newFile);
					}
				}

				return null;
			}
		};
	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_book);

		// A book restored here stops onLibraryCreated from fetching it again from the library.
		if (savedInstanceState != null) {
			Log.d(TAG, "Restoring activity state");
			currentPage = savedInstanceState.getInt(SAVED_STATE_CURRENT_PAGE,
					0);
			newImagePath = savedInstanceState.getString(
					SAVED_STATE_NEW_IMAGE_PATH, null);
			Log.d(TAG, "currentpage=" + currentPage + " newimagepath="
					+ newImagePath);

			Serializable s = savedInstanceState
					.getSerializable(SAVED_STATE_CURRENT_BOOK);
			if (s != null) {
				book = (Book) s;
			}
		} else {
			Log.d(TAG, "No activity state to restore");
		}

		isRecording = false;

		// The application object is the BookCreator, the source of the library and the lock flag.
		bookCreator = (BookCreator) getApplication();
		pager = (ViewPager) this.findViewById(R.id.pageFlipper);

		// The activity starts in full screen with the tool panel hidden.
		hideSystemUI();
		hideToolsUI();

		detector = new GestureDetectorCompat(this, this);

		// Listen for UI visibility changes
		View decorView = getWindow().getDecorView();
		// The visibility listener exists only on versions where the system UI flags are applied.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			decorView
					.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							onSystemUiVisibilityChangeInternal(visibility);
						}
					});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");

		stopPlayingSound();
		
		bookCreator.removeBookCreatorListener(this);

		// Save the state of the page
		currentPage = pager.getCurrentItem();

		if (isRecording) {
			stopRecording();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		// Registering here is what lets onLibraryCreated be delivered to this activity.
		bookCreator.addBookCreatorListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.d(TAG, "onTouchEvent");

		// Touches that reach the activity itself also feed the gesture detector.
		this.detector.onTouchEvent(event);

		return super.onTouchEvent(event);
	}

	@Override
	public void onLibraryCreated() {
		if (book == null) {
			int index = getIntent().getIntExtra(BookCreator.EXTRA_BOOK_INDEX, -1);
			if (index != -1) {
				Log.d(TAG, "Opening book with index: " + index);
				book = bookCreator.getLibrary().getBook(index);
			}
		} else {
			Log.d(TAG, "Book is already loaded");
		}

		if (book != null) {
			// An empty book gets one blank page so the pager always has something to show and
			// edit.
			if (book.getPages().size() == 0) {
				Page page = new Page();
				book.addPage(page);
			}

			if (pendingActivityResultTask != null) {
				Log.d(TAG, "Executing pending activity result task");
				// The pending result is applied before loadBook builds the adapter. get blocks
				// this thread for at most 2000 ms, and a timeout or error is only logged before
				// loading goes on.
				pendingActivityResultTask.execute();

				try {
					pendingActivityResultTask.get(2000,
							TimeUnit.MILLISECONDS);
				} catch (Exception e) {
					e.printStackTrace();
				}
				pendingActivityResultTask = null;
			}

			loadBook();
		} else {
			Log.w(TAG, "No book loaded, finishing activity");
			finish();
		}
	}

	/**
	 * Called when the user switches the app back into view.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
			hideSystemUI();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onSingleTapUp(MotionEvent e) {

		View decorView = getWindow().getDecorView();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if ((decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
				hideSystemUI();
				if (toolsShowing) {
					hideToolsUI();
				}
			} else {
				showSystemUI();
				if (!toolsShowing) {
					showToolsUI();
				}
			}
		} else {
			if (toolsShowing) {
				hideToolsUI();
			} else {
				showToolsUI();
			}
		}

		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// A long press replays the current page's sound.
		playSound(currentPage);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.d(TAG, "onSaveInstanceState");

		// Save the current state
		savedInstanceState.putSerializable(SAVED_STATE_CURRENT_BOOK, book);
		savedInstanceState.putInt(SAVED_STATE_CURRENT_PAGE, currentPage);
		savedInstanceState.putString(SAVED_STATE_NEW_IMAGE_PATH, newImagePath);

		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Book pages adapter
	 */
	private class BookPagerAdapter extends FragmentStatePagerAdapter {
		private Book book;

		public BookPagerAdapter(android.support.v4.app.FragmentManager fm,
				Book book) {
			super(fm);
			this.book = book;
		}

		@Override
		public Fragment getItem(int index) {
			// Create a new fragment and return it
			boolean firstPage = index == 0;
			return PageFragment.newInstance(book.getPage(index), firstPage,
					book.getTitle(), bookCreator
							.getLibrary().getLibraryDirectory()
							+ "/" + book.getTitle());
		}

		@Override
		public int getCount() {
			return book.getPages().size();
		}

		@Override
		public int getItemPosition(Object object) {
			return PagerAdapter.POSITION_NONE;
		}
	}
}
