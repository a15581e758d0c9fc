/*
 * Runs a background Android service that plays a playlist handed over as a JSON array in start
 * intents, where each item is either a local file or an http(s) stream. onStartCommand reads the
 * index, repeat, shuffle and list extras, rebuilds the MusicRetriever when a list arrives, and
 * then sends the intent action to a process* method. These methods move the shared static State
 * between Retrieving, Stopped, Preparing, Playing and Paused. playNextSong loads the item at Index
 * into the one static MediaPlayer, sets up the foreground notification and lock-screen controls,
 * and prepares the player asynchronously. onPrepared then starts playback according to audio
 * focus, and onCompletion picks the next index from the repeat and shuffle settings. Most state
 * changes push a JSON object holding the current item, a status word, Index and the streaming flag
 * to TGDDMedia.sendJavascript.
 */
package com.daldetra.media.musicplayer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.daldetra.media.TGDDMedia;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance receives the MediaPlayer prepare, completion, error and buffering callbacks, the
 * audio focus changes through MusicFocusable, and the retriever-ready callback.
 */
public class MusicService extends Service implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MusicFocusable,
		PrepareMusicRetrieverTask.MusicRetrieverPreparedListener {

	final static String TAG = "MusicPlayer";

	/**
	 * Static and public, so other classes can read it. It is null until createMediaPlayerIfNeeded
	 * runs, and null again after relaxResources(true).
	 */
	public static MediaPlayer mPlayer = null;

	/**
	 * Set once in onCreate. When true, each notification also gets the expanded bigContentView,
	 * and every view update is applied to both views.
	 */
	private static boolean currentVersionSupportBigNotification = false;

	AudioFocusHelper mAudioFocusHelper = null;

	public enum State {
		Retrieving, 
		Stopped, 
		Preparing, 
		Playing, 
		Paused
	};

	/**
	 * Starts as Retrieving, so a play request before onMusicRetrieverPrepared only records
	 * mStartPlayingAfterRetrieve. It is static so other classes can read it.
	 */
	public static State mState = State.Retrieving;

	/**
	 * Position in arrayMusics of the song to load or the song now loaded. Each start command can
	 * overwrite it from the "index" extra, and because it is static it survives between commands.
	 */
	public static int Index = 0;
	public static MusicRetriever.Item playingItem = null;
	public static int currentBuffer = 0;

	enum PauseReason {
		UserRequest, FocusLoss,
	};

	/**
	 * NoFocusCanDuck keeps playing at DUCK_VOLUME. NoFocusNoDuck pauses the player while mState
	 * stays Playing.
	 */
	enum AudioFocus {
		NoFocusNoDuck,
		NoFocusCanDuck,
		Focused
	};

	/**
	 * Intent actions. Every one except ACTION_URL is matched in onStartCommand and selects a
	 * process* method there.
	 */
	public static final String ACTION_TOGGLE_PLAYBACK = "com.daldetra.media.musicplayer.action.TOGGLE_PLAYBACK";
	public static final String ACTION_PLAY = "com.daldetra.media.musicplayer.action.PLAY";
	public static final String ACTION_PAUSE = "com.daldetra.media.musicplayer.action.PAUSE";
	public static final String ACTION_STOP = "com.daldetra.media.musicplayer.action.STOP";
	public static final String ACTION_PREVIOUS = "com.daldetra.media.musicplayer.action.PREVIOUS";
	public static final String ACTION_NEXT = "com.daldetra.media.musicplayer.action.SKIP";
	public static final String ACTION_REWIND = "com.daldetra.media.musicplayer.action.REWIND";
	public static final String ACTION_URL = "com.daldetra.media.musicplayer.action.URL";

	/**
	 * configAndStartMediaPlayer applies this to both channels while ducking, which gives a tenth
	 * of the full volume of 1.0f.
	 */
	public static final float DUCK_VOLUME = 0.1f;

	AudioManager mAudioManager;

	RemoteControlClientCompat mRemoteControlClientCompat;

	ComponentName mMediaButtonReceiverComponent;

	NotificationManager mNotificationManager;

	Notification mNotification = null;

	Bitmap mDummyAlbumArt;

	MusicRetriever mRetriever;

	String mSongTitle = "";

	boolean mIsStreaming = false;

	/**
	 * Counts missing local files in a row during playNextSong's recursion, so the skipping stops
	 * once the whole list has been tried.
	 */
	int mMissingSongs = 0;

	/**
	 * Acquired in playNextSong only for streamed items. relaxResources releases it.
	 */
	WifiManager.WifiLock mWifiLock;

	/**
	 * Set by a play request during Retrieving and cleared by a pause during Retrieving.
	 * onMusicRetrieverPrepared reads it to decide whether to start at once.
	 */
	boolean mStartPlayingAfterRetrieve = false;
	PauseReason mPauseReason = PauseReason.UserRequest;
	AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

	/**
	 * The first call builds the player with a partial wake lock and registers this service for all
	 * four callbacks. Later calls reset the existing player to Idle, which setDataSource requires,
	 * so callers run this before every setDataSource.
	 */
	void createMediaPlayerIfNeeded() {
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
			mPlayer.setWakeMode(getApplicationContext(),
					PowerManager.PARTIAL_WAKE_LOCK);
			mPlayer.setOnPreparedListener(this);
			mPlayer.setOnCompletionListener(this);
			mPlayer.setOnErrorListener(this);
			mPlayer.setOnBufferingUpdateListener(this);
		} else
			mPlayer.reset();
	}

	@Override
	public void onCreate() {

		Log.i(TAG, "debug: Creating service");

		currentVersionSupportBigNotification = UtilFunctions.currentVersionSupportBigNotification();

		// The lock is created unheld. Full mode keeps the Wi-Fi radio active, so streams continue
		// while the screen is off.
		mWifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Audio focus APIs need Froyo; on older versions focus is treated as always held.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
			mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(),
					this);
		else
			mAudioFocus = AudioFocus.Focused;

		// The drawable is looked up by name at runtime and serves as fallback lock-screen artwork
		// when MediaStore has no album art.
		mDummyAlbumArt = BitmapFactory.decodeResource(this.getResources(),
				this.getResources().getIdentifier("dummy_album_art", "drawable",
						this.getPackageName()));

		// Component that receives the media button events
		mMediaButtonReceiverComponent = new ComponentName(this,
				MusicIntentReceiver.class);
	}

	/**
	 * Broadcast actions that setListeners attaches to the notification buttons. The matching
	 * receiver must listen for these exact strings.
	 */
	public final static String NOTIFY_PREVIOUS = "com.daldetra.audioplayer.previous";
	public final static String NOTIFY_DELETE = "com.daldetra.audioplayer.delete";
	public final static String NOTIFY_PAUSE = "com.daldetra.audioplayer.pause";
	public final static String NOTIFY_NEXT = "com.daldetra.audioplayer.next";
	public final static String NOTIFY_PLAY = "com.daldetra.audioplayer.play";

	/**
	 * The same ID goes to startForeground, notify and the content PendingIntent, so every post
	 * replaces the one notification.
	 */
	final int NOTIFICATION_ID = 111;
	/**
	 * Null until newNotification builds it, and reset to null on stop. onStartCommand calls
	 * updateNotification only when it is non-null.
	 */
	Notification notification = null;
	/**
	 * The last playlist received. A later intent without "listmusics" keeps it, and when parsing
	 * fails it also keeps its earlier value.
	 */
	JSONArray arrayMusics = null;
	/**
	 * Status word from the last play, pause, next, previous or stop action.
	 * configAndStartMediaPlayer reports it when playback really starts, so a "Next" reaches the
	 * script after the new song is prepared.
	 */
	String gStatus = "";

	/**
	 * Repeat and shuffle extras are read before the list and the action, so a request in the same
	 * intent already uses them. The list is parsed and the retriever prepared before the action is
	 * handled, so a play sees the new list. Actions are ignored until some intent has supplied a
	 * list.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// When the "index" extra is missing, the current Index is kept.
		Index = intent.getIntExtra("index", Index);
		boolean isUpdate = intent.getBooleanExtra("isUpdate", false);

		String strRandom = intent.getStringExtra("random");
		String sRepeat = intent.getStringExtra("repeat");

		// Any repeat value other than "none" or "one" selects Repeat_All. When the extra is
		// absent, the previous setting stays.
		if (sRepeat != null) {
			if (sRepeat.equals("none"))
				stateRepeat = StateRepeat.Repeat_None;
			else if (sRepeat.equals("one"))
				stateRepeat = StateRepeat.Repeat_One;
			else
				stateRepeat = StateRepeat.Repeat_All;
		}

		if (stateRepeat == null)
			stateRepeat = StateRepeat.Repeat_None;

		if (strRandom != null) {
			// Only the suffix is compared: a value ending in "true" turns shuffle on, any other
			// non-null value turns it off, and an absent extra keeps the current setting.
			if (strRandom.endsWith("true")) {
				isRandom = true;
			} else {
				isRandom = false;
			}
		}

		if (intent.getStringExtra("listmusics") != null) {
			String jsonArray = intent.getStringExtra("listmusics");

			try {
				arrayMusics = new JSONArray(jsonArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Every list received replaces the retriever. isUpdate is passed through to prepare.
			mRetriever = new MusicRetriever(getContentResolver());
			mRetriever.prepare(arrayMusics, isUpdate);
		}

		if (arrayMusics != null) {
			String action = intent.getAction();
			if (action.equals(ACTION_TOGGLE_PLAYBACK)) {
				processTogglePlaybackRequest();
			} else if (action.equals(ACTION_PLAY)) {
				gStatus = "Play";
				// With isUpdate, a Play action only refreshes gStatus and the notification, and
				// the current song keeps playing.
				if (!isUpdate)
					processPlayRequest();
			} else if (action.equals(ACTION_PAUSE)) {
				gStatus = "Pause";
				processPauseRequest();
			} else if (action.equals(ACTION_NEXT)) {
				gStatus = "Next";
				processSkipRequest();
			} else if (action.equals(ACTION_PREVIOUS)) {
				gStatus = "Previous";
				processSkipBackRequest();
			} else if (action.equals(ACTION_STOP)) {
				gStatus = "Stop";
				processStopRequest();
			} else if (action.equals(ACTION_REWIND)) {
				processRewindRequest();
			}
		}

		// Runs after the action is handled, so the play and pause buttons match the resulting
		// mState.
		if (notification != null)
			updateNotification();

		return START_NOT_STICKY; // Means we started the service, but don't want
									// it to
									// restart in case it's killed.
	}

	/**
	 * Paused or Stopped leads to play. Every other state, including Retrieving and Preparing,
	 * leads to pause, and a pause during Retrieving cancels a pending start.
	 */
	void processTogglePlaybackRequest() {
		if (mState == State.Paused || mState == State.Stopped)
			processPlayRequest();
		else
			processPauseRequest();
	}

	/**
	 * Retrieving defers the start. Stopped loads the song at Index through playNextSong and
	 * reports "Play" at once. Paused resumes the prepared player. In Playing or Preparing, only
	 * focus and the remote-control state are refreshed.
	 */
	@SuppressLint("InlinedApi")
	private void PlayRequest() {
		if (mState == State.Retrieving) {
			// If we are still retrieving media, just set the flag to start
			// playing when we're
			// ready
			mStartPlayingAfterRetrieve = true;
			return;
		}

		// actually play the song
		tryToGetAudioFocus();

		if (mState == State.Stopped) {
			// If we're stopped, just go ahead to the next song and start
			// playing
			playNextSong();

			try {
				JSONObject obj = new JSONObject();
				obj.put("currentMusic", playingItem == null ? new JSONObject() : playingItem.toJSONObject());
				obj.put("status", "Play");
				obj.put("index", Index);
				obj.put("isOnline", mIsStreaming);
				TGDDMedia.sendJavascript(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		else if (mState == State.Paused) {
			// If we're paused, just continue playback.
			mState = State.Playing;
			configAndStartMediaPlayer();
		}
		// The remote-control client exists only after playNextSong has loaded a song once.
		if (mRemoteControlClientCompat != null) {
			mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
		}
	}

	@SuppressLint("InlinedApi")
	void processPlayRequest() {
		PlayRequest();
	}

	/**
	 * Reports "Pause" whenever the state is not Retrieving, even if nothing was playing, so the
	 * script always receives the current item and Index.
	 */
	@SuppressLint("InlinedApi")
	void processPauseRequest() {
		if (mState == State.Retrieving) {
			mStartPlayingAfterRetrieve = false;
			return;
		}
		if (mState == State.Playing) {
			mState = State.Paused;
			mPlayer.pause();
			// Passing false keeps the paused player and its position for resuming and releases
			// only the Wi-Fi lock.
			relaxResources(false);
		}
		if (mRemoteControlClientCompat != null) {
			mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
		}
		try {
			JSONObject obj = new JSONObject();
			obj.put("currentMusic", playingItem == null ? new JSONObject() : playingItem.toJSONObject());
			obj.put("status", "Pause");
			obj.put("index", Index);
			obj.put("isOnline", mIsStreaming);
			TGDDMedia.sendJavascript(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only Playing and Paused are sure to have a prepared player. In other states mPlayer may be
	 * null or still preparing.
	 */
	void processRewindRequest() {
		if (mState == State.Playing || mState == State.Paused)
			mPlayer.seekTo(0);
	}

	/**
	 * Moves Index forward and wraps at the end: with 5 songs, Index 4 becomes 5 and then 0. With
	 * shuffle, randomIndex draws the index instead. The new song is loaded only when Playing or
	 * Paused; otherwise only Index moves, and the next play starts there.
	 */
	void processSkipRequest() {

		if (!isRandom) {
			Index++;
		} else {
			randomIndex();
		}

		if (Index > arrayMusics.length() - 1) {
			Index = 0;
		}

		if (mState == State.Playing || mState == State.Paused) {
			tryToGetAudioFocus();
			playNextSong();
		}
	}

	/**
	 * Moves Index backward and wraps at the start: with 5 songs, Index 0 becomes -1 and then 4.
	 */
	void processSkipBackRequest() {
		if (!isRandom) {
			Index--;
		} else {
			randomIndex();
		}

		if (Index < 0) {
			Index = arrayMusics.length() - 1;
		}

		if (mState == State.Playing || mState == State.Paused) {
			tryToGetAudioFocus();
			playNextSong();
		}
	}

	void processStopRequest() {
		processStopRequest(false);
	}

	/**
	 * Without force, only Playing and Paused are stopped. playNextSong passes true so it can stop
	 * from Stopped or Preparing. The player and lock are released, the foreground notification is
	 * removed, the field is cleared so onStartCommand stops updating it, focus is dropped, "Stop"
	 * is reported, and the service ends itself last.
	 */
	@SuppressLint("InlinedApi")
	void processStopRequest(boolean force) {
		if (mState == State.Playing || mState == State.Paused || force) {
			mState = State.Stopped;
			relaxResources(true);
			stopForeground(true);
			notification = null;
			giveUpAudioFocus();
			if (mRemoteControlClientCompat != null) {
				mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
			}

			try {
				JSONObject obj = new JSONObject();
				obj.put("currentMusic", playingItem == null ? new JSONObject() : playingItem.toJSONObject());
				obj.put("status", "Stop");
				obj.put("index", Index);
				obj.put("isOnline", mIsStreaming);
				TGDDMedia.sendJavascript(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			stopSelf();
		}
	}

	/**
	 * Passing true, as stop, error and destroy do, resets and releases the player and nulls the
	 * static field, so the next load creates a new player.
	 */
	void relaxResources(boolean releaseMediaPlayer) {

		// release the player object
		if (releaseMediaPlayer && mPlayer != null) {
			mPlayer.reset();
			mPlayer.release();
			mPlayer = null;
		}

		// we can also release the Wifi lock, if we're holding it
		if (mWifiLock.isHeld())
			mWifiLock.release();
	}

	/**
	 * Changes the field only when the helper reports that focus was abandoned. Without a helper,
	 * on pre-Froyo devices, focus stays Focused.
	 */
	void giveUpAudioFocus() {
		if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null
				&& mAudioFocusHelper.abandonFocus())
			mAudioFocus = AudioFocus.NoFocusNoDuck;
	}
	
	// Reconfigures MediaPlayer according to audio focus settings and
	// starts/restarts it. This method starts/restarts the MediaPlayer
	// respecting the current audio focus state. So if we have focus, it will
	// play normally; if we don't have focus, it will either leave the
	// MediaPlayer paused or set it to a low volume, depending on what is
	// allowed by the current focus settings. This method assumes mPlayer !=
	// null, so if you are calling it, you have to do so from a context where
	// you are sure this is the case.
	
	void configAndStartMediaPlayer() {
		// Playback paused here for lack of focus resumes through onGainedAudioFocus, which checks
		// for Playing.
		if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
			// If we don't have audio focus and can't duck, we have to pause,
			// even if mState is State.Playing. But we stay in the Playing
			// state so that we know we have to resume playback once we get
			// the focus back.
			if (mPlayer.isPlaying())
				mPlayer.pause();
			return;
		} else if (mAudioFocus == AudioFocus.NoFocusCanDuck)
			mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME); // we'll be relatively quiet
		else
			mPlayer.setVolume(1.0f, 1.0f); // we can be loud

		if (!mPlayer.isPlaying())
			mPlayer.start();
		// Sent on every start or volume change, including after focus returns, using gStatus from
		// the last action. It reads playingItem directly, so a song must have been loaded.
		try {
			JSONObject obj = new JSONObject();
			obj.put("currentMusic", playingItem.toJSONObject());
			obj.put("status", gStatus);
			obj.put("index", Index);
			obj.put("isOnline", mIsStreaming);
			TGDDMedia.sendJavascript(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when focus is already held. On pre-Froyo devices the helper is null and the
	 * field is already Focused from onCreate.
	 */
	void tryToGetAudioFocus() {
		if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null
				&& mAudioFocusHelper.requestFocus())
			mAudioFocus = AudioFocus.Focused;
	}

	/**
	 * Loads the song at the current Index, so callers move Index first. It sets Stopped and drops
	 * the Wi-Fi lock, then stops when there is no item, streams when the network is up, or plays a
	 * local file. The state stays Preparing until onPrepared.
	 */
	@SuppressLint("InlinedApi")
	void playNextSong() {
		mState = State.Stopped;
		relaxResources(false); // release everything except MediaPlayer

		try {

			// An Index at or beyond getItemCount leaves playingItem unchanged, so the item loaded
			// earlier is loaded again.
			if (Index < mRetriever.getItemCount())
				playingItem = mRetriever.getItem(Index);

			if (playingItem == null)
				processStopRequest(true);
			else {
				String Url = playingItem.getPath();

				// Only http: and https: prefixes count as streams; any other path is treated as a
				// local file.
				mIsStreaming = Url.startsWith("http:") || Url.startsWith("https:");

				if (mIsStreaming) {
					if (isNetworkOnline()) {
						// Must come before setDataSource, because a reused player has to be reset
						// to Idle first.
						createMediaPlayerIfNeeded();
						mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mPlayer.setDataSource(Url);
						
						mSongTitle = playingItem.getTitle();
						mState = State.Preparing;

						newNotification(playingItem);
						
						// The media button receiver is registered on every load. The
						// remote-control client is built once and reused, and its PendingIntent
						// broadcasts ACTION_MEDIA_BUTTON to MusicIntentReceiver.
						MediaButtonHelper.registerMediaButtonEventReceiverCompat(mAudioManager, mMediaButtonReceiverComponent);
						if (mRemoteControlClientCompat == null) {
							Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
							intent.setComponent(mMediaButtonReceiverComponent);
							mRemoteControlClientCompat = new RemoteControlClientCompat(
									PendingIntent.getBroadcast(this,
											0, intent, 0));
							RemoteControlHelper.registerRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
						}
						mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
						// The five key flags are ORed into one mask, so the lock screen offers
						// play, pause, previous, next and stop.
						int intControlFlags = RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
								RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
								RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
								RemoteControlClient.FLAG_KEY_MEDIA_STOP;

						mRemoteControlClientCompat.setTransportControlFlags(intControlFlags);
						mRemoteControlClientCompat.editMetadata(true).putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, playingItem.getArtist())
								.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, playingItem.getAlbum())
								.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, playingItem.getTitle())
								.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, playingItem.getDuration());
						
						// Artwork is downloaded off the main thread
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								Bitmap bitmap = UtilFunctions.getBitmapImg(playingItem.getSingerImg());
								mRemoteControlClientCompat
										.editMetadata(true)
										.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap)
										.apply();
							}
						});
						thread.start();
						
						mPlayer.prepareAsync(); // prepare async to not block main Thread

						// mIsStreaming is true in this branch, so the lock is acquired while the
						// stream plays.
						if (mIsStreaming)
							mWifiLock.acquire();
						else if (mWifiLock.isHeld())
							mWifiLock.release();

					} else
						processStopRequest(true);
				} else {
					
					Url = Url.replace("file://", "");

					if (!new File(Url).exists()) {
						// A missing file moves on to the next index, wrapping to 0 at the end of
						// the list, and this method calls itself for that index; once as many
						// songs in a row as the list holds were missing, playback stops.
						Index++;

						if (Index == arrayMusics.length()) {
							Index = 0;
						}

						Toast.makeText(this, "Song does not exist!",Toast.LENGTH_SHORT).show();

						if (++mMissingSongs < arrayMusics.length())
							playNextSong();
						else
							processStopRequest(true);
						// Reset only after the nested call returns, so the count spans the whole
						// chain of recursive calls and starts from zero on the next load.
						mMissingSongs = 0;
						
						// Each level of the recursion sends "End" after its nested call, using the
						// playingItem and Index that the deepest call left behind.
						try {
							JSONObject obj = new JSONObject();
							obj.put("currentMusic", playingItem.toJSONObject());
							obj.put("status", "End");
							obj.put("index", Index);
							obj.put("isOnline", mIsStreaming);
							TGDDMedia.sendJavascript(obj);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						createMediaPlayerIfNeeded();

						mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

						mPlayer.setDataSource(Url);
						mSongTitle = playingItem.getTitle();
						mState = State.Preparing;
						
						newNotification(playingItem);
						MediaButtonHelper.registerMediaButtonEventReceiverCompat(mAudioManager, mMediaButtonReceiverComponent);
						
						if (mRemoteControlClientCompat == null) {
							Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
							intent.setComponent(mMediaButtonReceiverComponent);
							mRemoteControlClientCompat = new RemoteControlClientCompat(
									PendingIntent.getBroadcast(this,
											0, intent, 0));
							RemoteControlHelper.registerRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
						}

						mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
						int intControlFlags = RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
								RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
								RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
								RemoteControlClient.FLAG_KEY_MEDIA_STOP;

						mRemoteControlClientCompat.setTransportControlFlags(intControlFlags);

						try {
							// Only the text before the first comma is parsed: "42,7" gives album
							// 42. A non-numeric id throws, the metadata step is skipped, and
							// prepareAsync still runs.
							String[] albumIdParts = playingItem.getAlbumId().split(",");
							long albumId = Long.parseLong(albumIdParts[0]);

							Bitmap resultImage = UtilFunctions.getAlbumart(getApplicationContext(), albumId);

							if (resultImage != null) {
								 
								mRemoteControlClientCompat.editMetadata(true)
										.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, playingItem.getArtist())
										.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, playingItem.getAlbum())
										.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, playingItem.getTitle())
										.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, playingItem.getDuration())
										.putBitmap(
												RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
												resultImage).apply();

							} else {
								mRemoteControlClientCompat.editMetadata(true)
										.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, playingItem.getArtist())
										.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, playingItem.getAlbum())
										.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, playingItem.getTitle())
										.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION,
												playingItem.getDuration())
										.putBitmap(
												RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
												mDummyAlbumArt).apply();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						mPlayer.prepareAsync();
						
						// mIsStreaming is false in this branch, so only the release path can run.
						if (mIsStreaming)
							mWifiLock.acquire();
						else if (mWifiLock.isHeld())
							mWifiLock.release();
					}
				}
			}
		} catch (IOException ex) {
			// An IOException from setDataSource arrives here before mState becomes Preparing.
			Log.e("MusicService",
					"IOException playing next song: " + ex.getMessage());
			ex.printStackTrace();
			processStopRequest();
		}
	}
	
	// StateRepeat
	public enum StateRepeat {
		Repeat_None,
		Repeat_One,
		Repeat_All
	}

	private StateRepeat stateRepeat = StateRepeat.Repeat_None;
	private boolean isRandom = false;
	/**
	 * Comma-terminated list of indexes already drawn in shuffle mode, for example "3,0,".
	 */
	private String lstIndexTemp = "";

	/**
	 * Repeat_All advances and wraps. Repeat_None advances, but stops after the last song when
	 * shuffle is off. Repeat_One keeps Index. The next song is then loaded.
	 */
	@Override
	public void onCompletion(MediaPlayer player) {
		// The media player finished playing the current song, so we go ahead
		// and start the next.

		if (stateRepeat.equals(StateRepeat.Repeat_All)) {
			// Wraps to the start: with 5 songs, Index 4 becomes 5 and then 0.
			Index++;
			
			if (Index == arrayMusics.length())
				Index = 0;
		} else if (stateRepeat.equals(StateRepeat.Repeat_None)) {
			// Without shuffle, Repeat_None stops after the last song. With 5 songs and Index 4,
			// the next index is 5 and playback stops; with shuffle on, Index moves on and
			// randomIndex replaces it.
			if (Index + 1 == arrayMusics.length() && !isRandom) {
				processStopRequest(false);
				return;
			} else
				Index++;
		}
		
		// Repeat_One skips both branches above and randomIndex, so the finished song is played
		// again.
		if (!stateRepeat.equals(StateRepeat.Repeat_One))
			randomIndex();
		playNextSong();
		
		// Sent after the next song's load has begun, so it carries the new playingItem and Index.
		try {
			JSONObject obj = new JSONObject();
			obj.put("currentMusic", playingItem.toJSONObject());
			obj.put("status", "End");
			obj.put("index", Index);
			obj.put("isOnline", mIsStreaming);
			TGDDMedia.sendJavascript(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Picks a random index not yet played; the list of played indexes is
	// cleared once every song has been played.
	private void randomIndex() {
		// Does nothing without shuffle, so callers can call it every time. An empty list makes
		// nextInt throw IllegalArgumentException.
		if (isRandom) {
			boolean isCheck = true;

			do {
				Random random = new Random();
				Index = random.nextInt(arrayMusics.length());

				// The leading comma makes every entry comma-bounded. In "1,11," a search for ",1,"
				// finds index 1, while a search for ",2," fails, so 2 is accepted.
				if (("," + lstIndexTemp).indexOf("," + Index + ",") == -1) {
					lstIndexTemp += Index + ",";
					String[] s = lstIndexTemp.split(",");
					
					// Once the list holds every index, it is cleared. With 3 songs, "2,0,1," is
					// cleared, and the next draw may pick any index again.
					if (s.length >= arrayMusics.length()) {
						lstIndexTemp = "";
					}
					
					isCheck = false;
				}
			} while (isCheck);
		}
	}

	/** Called when media player is done preparing. */
	@Override
	public void onPrepared(MediaPlayer player) {
		// The media player is done preparing. That means we can start playing
		// if we have audio focus.
		mState = State.Playing;
		// Preparing turns into Playing here. Whether the sound is audible depends on the current
		// focus level.
		configAndStartMediaPlayer();
	}

	/**
	 * Called when there's an error playing media. When this happens, the media
	 * player goes to the Error state. We warn the user about the error and
	 * reset the media player.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Toast.makeText(getApplicationContext(), "Media player error! Resetting.",
				Toast.LENGTH_SHORT).show();
		Log.e(TAG, "Error: what=" + what + ", extra=" + extra);

		try {
			JSONObject obj = new JSONObject();
			obj.put("currentMusic", playingItem.toJSONObject());
			obj.put("status", "Error");
			obj.put("index", Index);
			obj.put("isOnline", mIsStreaming);
			TGDDMedia.sendJavascript(obj);
		} catch (Exception e) {
			Log.e("MusicService | onError", e.getMessage());
		}

		mState = State.Stopped;
		relaxResources(true);
		giveUpAudioFocus();
		// Set to Paused so that processSkipRequest's Playing-or-Paused check passes and the
		// following song is loaded.
		mState = State.Paused;
		processSkipRequest();
		return true; // true indicates we handled the error
	}

	@Override
	public void onGainedAudioFocus() {
		mAudioFocus = AudioFocus.Focused;

		// restart media player with new focus settings
		if (mState == State.Playing)
			configAndStartMediaPlayer();
	}

	@Override
	public void onLostAudioFocus(boolean canDuck) {
		// Acts only while sound is playing. It pauses without ducking, or lowers the volume to
		// DUCK_VOLUME with ducking.
		mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

		// start/restart/pause media player with new focus settings
		if (mPlayer != null && mPlayer.isPlaying())
			configAndStartMediaPlayer();
	}

	@Override
	public void onMusicRetrieverPrepared() {
		// Done retrieving!
		mState = State.Stopped;

		// If the flag indicates we should start playing after retrieving, let's do that now.
		if (mStartPlayingAfterRetrieve) {
			tryToGetAudioFocus();
			playNextSong();
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		mState = State.Stopped;
		relaxResources(true);
		giveUpAudioFocus();
		mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonReceiverComponent);
		if (mRemoteControlClientCompat != null)
			mAudioManager.unregisterRemoteControlClient(mRemoteControlClientCompat.getActualRemoteControlClientObject());
	}

	/**
	 * Looks up resources by name at runtime. Resources.getIdentifier returns 0 when no resource
	 * has that name.
	 */
	private int getResourceDynamic(String ResourceId, String ResourceType) {
		return getResources().getIdentifier(ResourceId, ResourceType, this.getPackageName());
	}

	@SuppressLint("NewApi")
	private void newNotification(final MusicRetriever.Item item) {
		String songName = item.getTitle();
		String singerName = item.getArtist();

		RemoteViews simpleContentView = new RemoteViews(getApplicationContext()
				.getPackageName(),
				getResourceDynamic("custom_notification", "layout"));
		RemoteViews expandedView = new RemoteViews(getApplicationContext()
				.getPackageName(), getResourceDynamic("big_notification", "layout"));

		Intent notificationIntent = new Intent(this,
				MusicPlayerHandlerActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Tapping the notification opens MusicPlayerHandlerActivity. CLEAR_TOP with SINGLE_TOP
		// reuses a running instance.
		PendingIntent pendingIntent = PendingIntent.getActivity(this,
				NOTIFICATION_ID, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification = new NotificationCompat.Builder(getApplicationContext())
				.setSmallIcon(getResourceDynamic("ic_music", "drawable")).setContentTitle(songName)
				.setContentIntent(pendingIntent).build();

		setListeners(simpleContentView);
		setListeners(expandedView);

		notification.contentView = simpleContentView;
		if (currentVersionSupportBigNotification) {
			notification.bigContentView = expandedView;
		}

		try {
			String[] albumIdParts = item.getAlbumId().split(",");
			long albumId = Long.parseLong(albumIdParts[0]);

			Bitmap resultImage = UtilFunctions.getAlbumart(getApplicationContext(), albumId);
			int imageViewAlbumArt = getResourceDynamic("imageViewAlbumArt", "id");
			if (resultImage != null) {
				notification.contentView.setImageViewBitmap(imageViewAlbumArt, resultImage);
				if (currentVersionSupportBigNotification) {
					notification.bigContentView.setImageViewBitmap(imageViewAlbumArt,
							resultImage);
				}
			} else {
				if (isNetworkOnline()) {
					// The thread changes the views of the same notification object, and re-posts
					// it with startForeground only when an image was downloaded.
					Thread thread = new Thread(new Runnable() {
						public void run() {
							try {
								Bitmap bitmap = UtilFunctions.getBitmapImg(item.getSingerImg());

								if (bitmap == null) {
									int resId = getResourceDynamic("dummy_album_art", "drawable");

									notification.contentView
											.setImageViewResource(getResourceDynamic("imageViewAlbumArt", "id"),
													resId);

									if (currentVersionSupportBigNotification) {
										notification.bigContentView
												.setImageViewResource(getResourceDynamic("imageViewAlbumArt", "id"), resId);
									}
								} else {
									notification.contentView.setImageViewBitmap(
											getResourceDynamic("imageViewAlbumArt", "id"), bitmap);
									if (currentVersionSupportBigNotification) {
										notification.bigContentView.setImageViewBitmap(
												getResourceDynamic("imageViewAlbumArt", "id"), bitmap);
									}
									startForeground(NOTIFICATION_ID, notification);
								}
							} catch (Exception ex) {
								Log.e("MusicPlayer | newNotification", ex.getMessage() + "");
							}
						}
					});
					thread.start();
				} else {
					int resId = getResourceDynamic("dummy_album_art", "drawable");

					notification.contentView.setImageViewResource(imageViewAlbumArt, resId);

					if (currentVersionSupportBigNotification) {
						notification.bigContentView.setImageViewResource(imageViewAlbumArt, resId);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		notification.contentView.setTextViewText(getResourceDynamic("textSongName", "id"), songName);
		notification.contentView.setTextViewText(getResourceDynamic("textAlbumName", "id"), singerName);

		if (currentVersionSupportBigNotification) {
			notification.bigContentView.setTextViewText(getResourceDynamic("textSongName", "id"), songName);
			notification.bigContentView.setTextViewText(getResourceDynamic("textAlbumName", "id"), singerName);
		}

		// Marks the notification as ongoing, so the user cannot swipe it away while playback runs.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		// Send notification to system.
		startForeground(NOTIFICATION_ID, notification);
	}

	@SuppressLint("NewApi")
	private void updateNotification() {
		int btPause = getResourceDynamic("btnPause", "id");
		int btPlay = getResourceDynamic("btnPlay", "id");

		if (mState == State.Paused) {
			notification.contentView.setViewVisibility(btPause, View.GONE);
			notification.contentView.setViewVisibility(btPlay, View.VISIBLE);
			if (currentVersionSupportBigNotification) {
				notification.bigContentView.setViewVisibility(btPause, View.GONE);
				notification.bigContentView.setViewVisibility(btPlay, View.VISIBLE);
			}
		} else {
			notification.contentView.setViewVisibility(btPause, View.VISIBLE);
			notification.contentView.setViewVisibility(btPlay, View.GONE);
			if (currentVersionSupportBigNotification) {
				notification.bigContentView.setViewVisibility(btPause, View.VISIBLE);
				notification.bigContentView.setViewVisibility(btPlay, View.GONE);
			}
		}
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * All five broadcasts share request code 0 but have different actions, so they stay distinct
	 * PendingIntents. FLAG_UPDATE_CURRENT reuses any that already exist.
	 */
	public void setListeners(RemoteViews view) {
		Intent previous = new Intent(NOTIFY_PREVIOUS);
		Intent delete = new Intent(NOTIFY_DELETE);
		Intent pause = new Intent(NOTIFY_PAUSE);
		Intent next = new Intent(NOTIFY_NEXT);
		Intent play = new Intent(NOTIFY_PLAY);

		PendingIntent pPrevious = PendingIntent.getBroadcast(getApplicationContext(), 0,
				previous, PendingIntent.FLAG_UPDATE_CURRENT);
		view.setOnClickPendingIntent(getResourceDynamic("btnPrevious", "id"), pPrevious);

		PendingIntent pDelete = PendingIntent.getBroadcast(getApplicationContext(), 0,
				delete, PendingIntent.FLAG_UPDATE_CURRENT);
		view.setOnClickPendingIntent(getResourceDynamic("btnDelete", "id"), pDelete);

		PendingIntent pPause = PendingIntent.getBroadcast(getApplicationContext(), 0,
				pause, PendingIntent.FLAG_UPDATE_CURRENT);
		view.setOnClickPendingIntent(getResourceDynamic("btnPause", "id"), pPause);

		PendingIntent pNext = PendingIntent.getBroadcast(getApplicationContext(), 0,
				next, PendingIntent.FLAG_UPDATE_CURRENT);
		view.setOnClickPendingIntent(getResourceDynamic("btnNext", "id"), pNext);

		PendingIntent pPlay = PendingIntent.getBroadcast(getApplicationContext(), 0,
				play, PendingIntent.FLAG_UPDATE_CURRENT);
		view.setOnClickPendingIntent(getResourceDynamic("btnPlay", "id"), pPlay);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		currentBuffer = percent;
	}

	/**
	 * Returns true when either mobile data or Wi-Fi reports CONNECTED.
	 */
	public boolean isNetworkOnline() {
		boolean status = false;

		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			// Mobile data is checked first, then Wi-Fi; any exception counts as offline.
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null
					&& netInfo.getState() == NetworkInfo.State.CONNECTED) {
				status = true;
			} else {
				netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (netInfo != null
						&& netInfo.getState() == NetworkInfo.State.CONNECTED)
					status = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return status;
	}
}
