/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-app listeners through LocalBroadcastManager. A LOAD intent fills
 * the static shared playlist, an EXPAND intent replaces it with a rebuilt copy made from
 * string-array resources, and a SAVE intent writes it to a file, so EXPAND and SAVE need a
 * playlist loaded or set beforehand. Each status change goes both into a volatile field and into
 * private SharedPreferences, which lets the static query methods answer from other components. A
 * CANCEL intent is acted on in onStartCommand on the main thread, where it flags the running
 * loader or expander.
 */
package id.pritafen.lagubugisoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio445141_PlaylistManager extends IntentService {
    // Last loaded or expanded playlist, shared with other components
    private static Playlist sharedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread; a new service instance starts at UNKNOWN, so
	 * other components use readStatus instead.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	
	/**
	 * Holds the loader of the latest load or the saver made by savePlaylist, so onDestroy and a
	 * CANCEL can abort it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Never reset once a CANCEL sets it, so any later LOAD or EXPAND this instance still handles
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;		// only used in onStartCommand() and onHandleIntent()
	
    public Audio445141_PlaylistManager() {
        super("Audio445141_PlaylistManager");
    }

    /**
     * Matches the start of the action and broadcast names below, but not of the extra keys, which
     * lack the Audio445141 part.
     */
    public static String getActionPrefix()
    {
    	return "id.pritafen.lagubugisoffline.Audio445141.PlaylistManager.";
    }
    
    static Playlist getSharedPlaylist()
    {
    	return sharedPlaylist;
    }
    
	/**
	 * These read the persisted status, so they reflect the last request handled even after the
	 * service has stopped; EXPANDING counts as both loading and saving.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistManagerStatus	status = readStatus(context);
		return ( status == PlaylistManagerStatus.LOADING ||
				 status == PlaylistManagerStatus.EXPANDING );
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistManagerStatus	status = readStatus(context);
		return ( status == PlaylistManagerStatus.SAVING ||
				 status == PlaylistManagerStatus.EXPANDING );
	}
	
	/**
	 * Replaces the playlist that later EXPAND and SAVE requests work on.
	 */
	static void setSharedPlaylist( Playlist playlist ) {
		Audio445141_PlaylistManager.sharedPlaylist = playlist;
	}

    @Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader field holds the saver, so this check keeps a running save from
		// being aborted while a load still in progress is switched to cancel mode.
		if (status != PlaylistManagerStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isParsing())) {
				// Cancel a load that has not finished yet
				loader.abortMode = Playlist.PlaylistLoader.AbortMode.CANCEL;
			}
		}
		if (expander != null && (expander.isExpanding() || expander.isBuilding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL reaches a loader or
		// expander that onHandleIntent is busy with; the CANCEL intent is still passed on and
		// queued, where onHandleIntent ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if ("id.pritafen.lagubugisoffline.Audio445141.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.abortMode = Playlist.PlaylistLoader.AbortMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("id.pritafen.lagubugisoffline.Audio445141.PlaylistManager.action.LOAD", null, context, Audio445141_PlaylistManager.class);
        intent.putExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist accept a playlist of any age, whereas an intent
        // without this extra defaults to one day.
        intent.putExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // any age

        return intent;
    }
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("id.pritafen.lagubugisoffline.Audio445141.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistManagerStatus.LOADING);
            	String filename = intent.getStringExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.FILENAME");
            	// With the one-day default, a playlist whose loadedAtMillis is 25 hours before the
            	// load starts is reported STALE.
            	long maxAgeMillis = intent.getLongExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            	if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
            	} else {
                	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                	// The result is published only if neither the flag, the loader nor an expander
                	// left from an earlier EXPAND on this instance reports a cancel.
                	if ( ! cancelled && (loader == null || ! loader.isCancelled() ) && (this.expander == null || ! this.expander.isCancelled() ) ) {
	                	// A null playlist leaves the reason in status, such as STALE, NOT_FOUND or
	                	// ERROR_LOADING, which the reply carries by name.
	                	if (playlist == null) {
	                		// Playlist not loaded. Return status explaining why.
	            			Intent replyIntent = new Intent();
	            	    	replyIntent.setAction("id.pritafen.lagubugisoffline.Audio445141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            	    	replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		        	replyIntent.putExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.STATUS", status.name());
	    		        	replyIntent.putExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.FILENAME", filename);
	    	                broadcastManager.sendBroadcast(replyIntent);
	                	} else {
	                		// Success, we have a valid playlist
	                		// Tell other components about this playlist
	                		if (playlist != null) {
	                			Intent replyIntent = new Intent();
	                	    	replyIntent.setAction("id.pritafen.lagubugisoffline.Audio445141.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                	    	replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	    	// Set before the broadcast so receivers can fetch the playlist
	                	    	// through getSharedPlaylist.
	                	    	sharedPlaylist = playlist;
	        		        	replyIntent.putExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.FILENAME", filename);
	        		        	replyIntent.putExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
	            	            broadcastManager.sendBroadcast(replyIntent);
	                		}
	                	}
                	} else {
                    	setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
                	}
            	}
            } else if ("id.pritafen.lagubugisoffline.Audio445141.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistManagerStatus.EXPANDING);
            	Playlist playlist = sharedPlaylist;
            	// A null shared playlist means nothing has been loaded or set, so there is nothing
            	// to expand.
            	if (playlist == null) {
                	setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
            	} else {
                	String playlistId = playlist.playlistId;
            		// All four resource ids must be supplied, since 0 is not a valid resource id
            		// for getStringArray.
            		int filesResId = intent.getIntExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.FILES_RES_ID", 0);
            		int titlesResId = intent.getIntExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
            		int descriptionsResId = intent.getIntExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            		int trackTypesResId = intent.getIntExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            		String filename = intent.getStringExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.FILENAME");
            		// A null filename passes the empty-string check here; savePlaylist then
            		// rejects it and reports ERROR_SAVING.
            		boolean doSave = !"".equals(filename) && intent.getBooleanExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            		
            		Playlist newPlaylist = null;
	            	if (cancelled) {
	                	setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
	            	} else if (playlist != null) {
                    	Resources resources = getResources();
	            		if (resources != null) {
	            			// Stored in the field before expand() runs so onStartCommand and
	            			// onDestroy can cancel it from the main thread.
	            			this.expander = new Playlist.PlaylistExpander( playlist.playlistId, playlist.title );
	                    	if (this.expander != null) {
	                        	String[] fileNames = resources.getStringArray(filesResId);
	                        	String[] titles = resources.getStringArray(titlesResId);
	                        	String[] descriptions = resources.getStringArray(descriptionsResId);
	                        	String[] trackTypes = resources.getStringArray(trackTypesResId);
	                        	Playlist.PlaylistExpander currentExpander = this.expander;
	                        	currentExpander.artist = playlist.artist;
	                        	currentExpander.album = playlist.album;
	                        	currentExpander.genre = playlist.genre;
	                        	currentExpander.info = playlist.info;
	                        	currentExpander.id = playlist.id;
	                        	// The four arrays are handed over in this order, and the metadata
	                        	// copied above carries over from the source playlist.
	                        	newPlaylist = currentExpander.expand(fileNames, titles, descriptions, trackTypes).build();
	                    	}
	            		}
	            	}

	            	// The expander may be cancelled from onStartCommand() while expand() runs.
	            	// This check stops a partly built playlist from being published.
	            	if (this.expander != null && this.expander.isCancelled()) {
	                	setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
	            	} else if (newPlaylist != null) {
	                	// The player is told about the old playlist before the shared reference
	                	// switches to the new one.
	                	setStatus(PlaylistManagerStatus.EXPANDED);
	                	
		        		// Tell the player that this playlist has been replaced
		        		AudioService.onPlaylistExpanded(playlist);
	        			if (newPlaylist != null) {
	        				Intent replyIntent = new Intent();
	        		    	replyIntent.setAction("id.pritafen.lagubugisoffline.Audio445141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        		    	replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		    	sharedPlaylist = newPlaylist;
	        	        	replyIntent.putExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.playlistId);
	        	            broadcastManager.sendBroadcast(replyIntent);
	        			}
	    				// The save runs after the EXPANDED broadcast, so status then moves on to
	    				// SAVING and SAVED or ERROR_SAVING.
	    				if (doSave) {
	    					savePlaylist(newPlaylist, filename);
	    				}
	            	} else if (!cancelled) {
	                	setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
	            	}
            	}
            } else if ("id.pritafen.lagubugisoffline.Audio445141.PlaylistManager.action.SAVE".equals(action)) {
            	// Writes whatever playlist is shared at this moment; a null playlist or filename
            	// ends in ERROR_SAVING.
            	setStatus(PlaylistManagerStatus.SAVING);
            	Playlist playlist = sharedPlaylist;
            	String filename = intent.getStringExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
            } else if ("id.pritafen.lagubugisoffline.Audio445141.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancelling is handled in onStartCommand()
            }
        }
    }

	/**
	 * Only a non-null playlist with a non-empty filename reaches the saver; success returns early
	 * after the SAVED broadcast, and every other path, including an IOException, falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistManagerStatus.SAVING);
    		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
    		// The saver is kept in the loader field, and the SAVING status makes onDestroy leave
    		// it running.
    		this.loader = saver;
    		if (saver == null) {
    			return;
    		}
    		try {
				saver.save(this, filename);
        		setStatus(PlaylistManagerStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
   		setStatus(PlaylistManagerStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	}
    
	/**
	 * Age is the load start time minus loadedAtMillis; with a one-day limit of 86,400,000 ms, an
	 * age of 7,200,000 ms gives FRESH, while a negative age gives STALE unless maxAgeMillis is 0
	 * or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistManagerStatus errorStatus = PlaylistManagerStatus.ERROR_LOADING;
		loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
	        	loader.load(this, filename);
	        	if ( ! loader.isCancelled() && ! loader.isFailed()) {
	        		long loadedDateMillis = loader.loadedAtMillis;
	        		long loadedAgeMillis = startTime - loadedDateMillis;
	        		if (maxAgeMillis <= 0 || (loadedAgeMillis >= 0 && loadedAgeMillis <= maxAgeMillis)) {
	        			// Loaded something, and it is recent enough
	        			playlist = loader.read(this);
	            		setStatus(PlaylistManagerStatus.FRESH);
        				// Let player know a new playlist has been loaded
        				AudioService.onPlaylistLoaded(playlist);
	        		} else {
	        			// Loaded playlist is too old
		        		setStatus(PlaylistManagerStatus.STALE);
	        		}
	        	} else if (loader.isFailed()) {
	        		setStatus(PlaylistManagerStatus.ERROR_LOADING);
	        	}
	        	// When the loader was cancelled, null comes back and the caller reports the
	        	// cancellation.
	        	return playlist;
			} catch(FileNotFoundException e) {
				errorStatus = PlaylistManagerStatus.NOT_FOUND;
			} catch(IOException e) {
				e.printStackTrace();
			}
       		setStatus(errorStatus);
    	}
    	return playlist;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent replyIntent = new Intent();
	    replyIntent.setAction("id.pritafen.lagubugisoffline.Audio445141.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    replyIntent.putExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.FILENAME", filename);
	    broadcastManager.sendBroadcast(replyIntent);
	}

	/**
	 * The status name is always included, but filename and playlist id only when non-null, so
	 * receivers must allow either to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent replyIntent = new Intent();
    	replyIntent.setAction("id.pritafen.lagubugisoffline.Audio445141.PlaylistManager.broadcast.ERROR");
    	replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        	replyIntent.putExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
        	replyIntent.putExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(replyIntent);
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value once
	 * this returns.
	 */
	private void setStatus(PlaylistManagerStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf works because saveStatus is the
	 * only writer and stores enum names.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper context) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("id.pritafen.lagubugisoffline.Audio445141.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistManagerStatus.valueOf(settings.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void saveStatus(String key, PlaylistManagerStatus status) {
		SharedPreferences settings = getSharedPreferences("id.pritafen.lagubugisoffline.Audio445141.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
