import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * SoundManager.java
 *
 *
 * A class that manages sound for a MIDlet.<br>
 * <p>
 * To play a sound,
 * <pre>snd.play("/sounds/snd.xyz", "audio/xyz");</pre>
 */
public final class SoundManager implements Runnable, PlayerListener
{


	//! Data Members

	/** The current state of the player. */
	private String playerState = "uninitialized";

	/**
	 * The locator of the currently loaded sound.  The locator is the resource name of the sound file,
	 * for example "/sounds/snd.xyz".
	 */
	private String loadedLocator = "";
	/** The MIME type of the currently loaded audio clip.  This is used to decide if we need to create a new player. */
	private String loadedMimeType = "";
	/** Just the locator of the next sound to play.  Usually the same as loadedLocator. */
	private String locator = "";
	/** The mime-type of the next sound. */
	private String mimeType = "audio/x-wav";
	/** Sometimes we don't really want to play a sound, just prefetch it so we don't have the pausing noise when we do want to play a sound.  prefetchOnly = true will prevent a sound from being played. */
	private boolean prefetchOnly = false;

	/** Run garbage collection after releasing a sound. */
	private boolean runGcOnRelease = true;
	/** Java object that does the actual sound playing/recording. */
	private Player player = null;
	/** The thread that create the player object. */
	private Thread playThread = null;
	/** Override the default volume for the Player. 0 to 100. */
	private int volume = 100;
	/** Use the volume member variable to control the volume. */
	private boolean applyVolume = false;
	/** How many times to loop the sound. */
	private int loopCount = 1;
	/** Set to true if you want to know and are willing
	to eat a little cpu for the diagnostics */
	private boolean listenForUpdates = false;
	/** When enabled, sounds are blocked from being played if a sound is already playing.
	Only works with listenForUpdates = true. */
	private boolean blockWhenStarted = false;
	/** Used to for being chained to an externally defined PlayerListener. */
	private PlayerListener listener;

	/** Enable debug messages. */
	private boolean print = false;
	/** A string containing the debug info. */
	private String message = "";
	/** A way to time the actions of this object. */
	private long _ms = 0;

	/**
	 * play()
	 *
	 * @param locator - Sound resource location.
	 * @param mimeType - Sound resources MIME type.
	 *
	 * Plays a sound.
	 *
	 */
	public final boolean play(String _locator, String _mimeType)
	{

		// A loop count of 1 plays once; createPlayer only calls setLoopCount for values other than
		// 0 and 1.
		return playWithLoops(_locator, _mimeType, 1);

	}	///< play().

	/**
	 * playWithLoops().
	 *
	 * @param locator - Sound resource location.
	 * @param mimeType - Sound resources MIME type.
	 * @param loops - Loop count.
	 *
	 * Plays a sound x number of times and sets it to loop.
	 *
	 */
	private synchronized boolean playWithLoops(String _locator, String _mimeType, int _loops)
	{
		if (listenForUpdates && blockWhenStarted) {
			// The state strings come from playerUpdate, so this check only works when the manager
			// is registered as a listener.
			if (this.playerState.equals("started") || this.playerState.equals("deviceUnavailable")) {
				return false;
			}
		}

		String mType = null;
		// Requests whose type, and every alias for it, is not supported are refused here before
		// any player is released.
		if ((mType = findSupportedMimeType(_mimeType)) != null) {

			waitForPlayThread();
			// Set the locator and the mime type.
			locator = _locator;
			mimeType = mType;

			// Kill the player and start the thread.
			loopCount = _loops;
			// Passing false keeps the current player when the same locator is asked for again, so
			// run() can restart it without reloading.
			killPlayer(false);
			// A fresh thread is started for every request, once the earlier one has ended, as
			// both share the player fields.
			playThread = new Thread(this);
			playThread.start();

			return true;

		} else {
			System.out.println("Unsupported mime-type: " + _mimeType);
		}

		return false;

	}	///< playWithLoops().

	/**
	 * prefetch().
	 *
	 * @param locator - Sound resource location.
	 * @param mimeType - Sound resources MIME type.
	 *
	 * Prefetches a sound without playing it.
	 *
	 */
	public final synchronized boolean prefetch(String _locator, String _mimeType)
	{

		waitForPlayThread();
		this.prefetchOnly = true;
		return playWithLoops(_locator, _mimeType, 1);

	}	///< prefetch().


	/**
	 * run().
	 *
	 * Run this in its own thread so playing a sound won't interrupt the message thread
	 * and for sound files with a significant start up time won't pause the app.
	 *
	 */
	public final void run() {

		try {


			if (prefetchOnly) {

				// A prefetch of the sound that is already loaded does nothing but clear the flag.
				if (!locator.equals(loadedLocator)) {

					createPlayer();
					player.realize();
					if (applyVolume && volume != 100) {
						System.out.println("Setting Volume to " + volume);
						try {
							VolumeControl snd = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl");
							snd.setLevel(volume);
						} catch (Exception e) {
							System.out.println("Unable to set volume: " + e.toString());
						}
					}
					player.prefetch();

				}

				// The flag is cleared after one use, so each prefetch call only covers the next
				// run.
				prefetchOnly = false;
			} else {

				// Play back the already existing player.

				if (locator.equals(loadedLocator)) {

					if (applyVolume && volume != 100) {
						System.out.println("Setting Volume to " + volume);
						try {
							VolumeControl snd = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl");
							snd.setLevel(volume);
						} catch (Exception e) {
							System.out.println("Unable to set volume: " + e.toString());
						}
					}

					// Reset the media time of MIDI clips before playing them again.
					if (loadedMimeType.equals("audio/midi") || loadedMimeType.equals("audio/mid")) {
						try {
							// Seeking to -1 is passed straight to the player; any failure is
							// ignored so playback still starts.
							player.setMediaTime(-1);
						} catch (Exception e) {}
					}

					player.start();

				} else {

					// createPlayer leaves player null after a failure, so realize() then throws
					// and the catch below logs it.
					createPlayer();
					player.realize();
					if (applyVolume && volume != 100) {
						System.out.println("Setting Volume to " + volume);
						try {
							VolumeControl snd = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl");
							snd.setLevel(volume);
						} catch (Exception e) {
							System.out.println("Unable to set volume: " + e.toString());
						}
					}
					player.start();

				}

			}

		} catch (Exception e) {

			System.out.println("SoundManager.run(): " + e.toString());
			// A failed prefetch is a use too.
			prefetchOnly = false;

			if (player != null) {
				try {
					player.stop();
				} catch (MediaException e2) {
				}
				// deallocate and close sit outside the inner try; if they throw, the exception
				// leaves run().
				player.deallocate();
				player.close();
				player = null;
				loadedLocator = "";

				if (runGcOnRelease) {
					System.gc();
				}
			}

		}

	}	///< run().

	/**
	 * waitForPlayThread().
	 *
	 * Waits for the thread of the last request, which reads the fields that a new request sets.
	 *
	 */
	private void waitForPlayThread() {

		try {
			if (playThread != null) {
				playThread.join();
			}
		} catch (InterruptedException e) {
		}

	}	///< waitForPlayThread().

	/**
	 * createPlayer().
	 *
	 * Instantiate a sound.
	 *
	 */
	private void createPlayer() {

		try {

			// Create the player.
			if(print) {
				message += "-- createPlayer --\n";
				message += locator + "\n";
				message += mimeType + "\n";
				message += "--------------------\n";
			}

			// The sound is read as a class resource, so the locator must be an absolute path
			// inside the application archive.
			player = Manager.createPlayer(getClass().getResourceAsStream(locator), mimeType);
			if (listener != null) {
				player.addPlayerListener(listener);
			}
			if (listenForUpdates) {
				player.addPlayerListener(this);
			}
			// Loop counts of 0 and 1 both leave the player at its default of playing once.
			if (loopCount == 0 || loopCount == 1) {

			} else {
				player.setLoopCount(loopCount);
			}

			// Remember what the player currently holds.
			loadedLocator = locator;
			loadedMimeType = mimeType;

		} catch (Exception e) {

			System.out.println("SoundManager.createPlayer(): " + e.toString());

			if (player != null) {
				try {
					player.stop();
				} catch (MediaException e2) {
				}
				player.deallocate();
				player.close();
				player = null;

				if (runGcOnRelease) {
					System.gc();
				}
			}

		}

	}	///< createPlayer().


	/**
	 * killPlayer().
	 *
	 * Stops and releases the current player.
	 *
	 */
	private boolean killPlayer(boolean anyway) {

		try {

			// And if we should check to prevent concurrent starts, do so.
			if (listenForUpdates && blockWhenStarted) {
				if (this.playerState.equals("started") || this.playerState.equals("deviceUnavailable")) {
					return false;
				}
			}

			if (player != null) {

				// The player is only released when a different sound is wanted, unless anyway
				// forces it; the loaded names are then cleared so the next run builds a new
				// player.
				if (!locator.equals(loadedLocator) || anyway) {

					try {
						player.stop();
					} catch (MediaException e) {
					}
					player.deallocate();
					player.close();
					player = null;
					loadedLocator = "";
					loadedMimeType = "";

					if (runGcOnRelease) {
						System.gc();
					}

					return true;

				}

			}

		} catch (Exception e) {

			System.out.println("SoundManager.killPlayer(): " + e.toString());

		}

		return false;

	}	///< killPlayer().


	/**
	 * findSupportedMimeType().
	 *
	 * @returns Supported sound mime-type.
	 *
	 * Return a supported mime-type based on a mime-type which may not be supported.
	 *
	 */
	private static String findSupportedMimeType(String iKnowWhatIWant) {

		// Matching is case-insensitive on the request but exact against the strings the device
		// reports.
		iKnowWhatIWant = iKnowWhatIWant.toLowerCase().trim();

		// See if it already works.
		String[] types = Manager.getSupportedContentTypes(null);
		// An exact match is tried first so an alias is only used when the requested type itself is
		// not listed.
		for (int i = 0 ; i < types.length ; i++) {
			if (iKnowWhatIWant.equals(types[i])) {
				return types[i];
			}
		}

		// Maybe one of these will work, like mp3.
		for (int i = 0 ; i < types.length ; i++) {
			// Each branch maps one requested family to the other names a device may use for it;
			// the first listed alias found wins.
			if (iKnowWhatIWant.equals("audio/mpeg") || iKnowWhatIWant.equals("audio/mp3")) {
				if (types[i].equals("audio/mpeg") || types[i].equals("audio/mp3") || types[i].equals("audio/mpeg3") || types[i].equals("audio/x-mpeg")) {
					return types[i];
				}
			} else if (iKnowWhatIWant.equals("audio/x-wav")) {
				if (types[i].equals("audio/wav")) {
					return types[i];
				}
			} else if (iKnowWhatIWant.equals("audio/midi")) {
				if (types[i].equals("audio/mid") || types[i].equals("audio/x-midi")) {
					return types[i];
				}
			} else if (iKnowWhatIWant.equals("audio/x-smaf")) {
				if (types[i].equals("audio/mmf") || types[i].equals("audio/x-mmf") || types[i].equals("application/x-smaf") || types[i].equals("application/x-smaf-audio") || types[i].equals("application/vnd.smaf")) {
					return types[i];
				}
			} else if (iKnowWhatIWant.equals("application/x-smaf-audio") || iKnowWhatIWant.equals("application/x-smaf-phrase")) {
				if (types[i].equals("audio/mmf") || types[i].equals("audio/x-mmf") || types[i].equals("audio/x-smaf")) {
					return types[i];
				}
			} else if (iKnowWhatIWant.equals("audio/m4a") || iKnowWhatIWant.equals("audio/aac")) {
				if (types[i].equals("audio/aac") || types[i].equals("audio/m4a") || types[i].equals("audio/mp4")) {
					return types[i];
				}
			} //end if
		}//end for

		return null;
	}	///< findSupportedMimeType().


	//! Tracks the player state.
	public final void playerUpdate(Player p, String e, Object o) {
		// Keeps the latest event name so playWithLoops and killPlayer can refuse a new sound while
		// one is started.
		this.playerState = e;
		if (print){
			message += e + " @ " + (System.currentTimeMillis() - _ms) + "ms\n";
		}
		System.out.println("SoundManager.currentState = " + e);
	}

}	///< SoundManager.java
