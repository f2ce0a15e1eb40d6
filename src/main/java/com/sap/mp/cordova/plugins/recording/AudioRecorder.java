package com.sap.mp.cordova.plugins.recording;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.FileObserver;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.sap.mp.cordova.plugins.storage.EncryptedStorage;
import com.sap.smp.client.supportability.ClientLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AudioRecorder
{
	// The audio recorder's states.
	private static enum StateEnum
	{
		INITIALIZED,
		RECORDING,
		RECORDING_PAUSED,
		PLAYING,
		PLAYING_PAUSED,
		MAX_LENGTH_PLAYING,
		MAX_LENGTH_PLAYING_PAUSED,
		CLOSED,
	}

	// Notified when the recording reaches the maximum length.
	interface MaxLengthExceededListener
	{
		void maxLengthExceeded(String state);
	}

	// Notified when the playback completes.
	interface PlayCompletionListener
	{
		void finished(String state);
	}

	// Data.
	private ClientLogger clientLogger = null;
	private MediaRecorder mediaRecorder = null;
	private MediaPlayer mediaPlayer = null;
	private String filePath = null;
	private StateEnum currentState = null;
	private long maxLength = -1;
	private long playPosition = -1;
	private long recordingDuration = 0;
	private ArrayList<String> tempFilePaths = null;
	private String currentRecordingPath = null;
	private boolean changed = false;
	private String encryptionKey = null;
	private boolean canRecordStop;
	private Object recorderSyncObj = new Object();
	private FileObserver fileObserver = null;
	private AudioManager audioManager = null;

	/****************************** Public API *****************************/

	/**
	 * Initializes the recorder instance from JSON array containing a single JSON object. 
	 * 
	 * @param args JSON array holding the JSON object of init options. The JSON object can contain the following entries.<br>
	 *             'encryptionKey': Required. The key used to encrypt the recorded file when the recorder is suspended.<br>
	 *             'path': Path to an audio file. If set the path is used for resuming a previously recorded file.<br>
	 *             'maxLength': Maximum length of the audio record in milliseconds.<br>
	 *             'playPosition': Play position in milliseconds to seek to in an existing audio file.<br>
	 *             @throws JSONException if the JSON array contains no JSON object or the JSON object misses any required entries.
	 */
	AudioRecorder(ClientLogger clientLogger, JSONArray args, Context context) throws JSONException, IllegalArgumentException, IllegalStateException, SecurityException, IOException
	{
		this.clientLogger = clientLogger;
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		JSONObject initOptions = args.optJSONObject(0);
		// check if we have an init options
		if (initOptions == null)
		{
			throw new JSONException("missing init options");
		}

		// check if we have a path to the audio file
		if (initOptions.isNull("path") || initOptions.getString("path").length() == 0)
		{
			this.filePath = generateFilePath(context);
		}
		else
		{
			this.filePath = initOptions.getString("path");
		}

		// check if we have a max length
		if (initOptions.has("maxLength"))
		{
			this.maxLength = initOptions.getLong("maxLength");
		}

		// check if we have a playPosition length
		if (initOptions.has("playPosition"))
		{
			this.playPosition = initOptions.getLong("playPosition");
		}

		// check if we have an encryption key
		if (initOptions.has("encryptionKey"))
		{
			this.encryptionKey = initOptions.getString("encryptionKey");
		}
		else throw new JSONException("missing encryptionKey");

		// check if there is already a recording to continue
		File file = new File(this.filePath);
		if (file.exists())
		{
			// create a media player and seek to the playPosition if playPosition is set
			createMediaPlayer(this.filePath);
			// determine the record/play duration
			this.recordingDuration = mediaPlayer.getDuration();
			// Without a play position a resumed file is treated as a paused recording; with one it
			// opens paused in playback, in the max-length variant once the stored length has
			// reached the limit.
			if (this.playPosition == -1)
			{
				this.currentState = StateEnum.RECORDING_PAUSED;
			}
			else
			{
				this.mediaPlayer.seekTo((int) this.playPosition);
				// maxLength -1 means no limit is set.
				if (this.maxLength != -1 && this.recordingDuration >= this.maxLength)
				{
					this.currentState = StateEnum.MAX_LENGTH_PLAYING_PAUSED;
				}
				else
				{
					this.currentState = StateEnum.PLAYING_PAUSED;
				}
			}
		}
		else
		{
			this.currentState = StateEnum.INITIALIZED;
		}
	}

	/**
	 * Returns the audio file path.
	 * 
	 * @return the audio file path.
	 */
	String getFilePath()
	{
		return this.filePath;
	}

	/**
	 * Returns the state.
	 * 
	 * @return the state.
	 */
	String getState()
	{
		// Callers receive the enum constant name, e.g. "PLAYING_PAUSED".
		return this.currentState.name();
	}


	/**
	 * Returns the play position if in play mode.
	 * 
	 * @return the play position.
	 */
	long getPlayPosition()
	{
		// Only playback states hold a prepared media player to query.
		if (this.currentState != StateEnum.PLAYING && this.currentState != StateEnum.PLAYING_PAUSED && this.currentState != StateEnum.MAX_LENGTH_PLAYING && this.currentState != StateEnum.MAX_LENGTH_PLAYING_PAUSED)
		{
			throw new IllegalStateException("invalid");
		}
		return this.mediaPlayer.getCurrentPosition();
	}

	/**
	 * Returns the record duration.
	 * 
	 * @return the record duration in milli-seconds.
	 */
	long getRecordDuration()
	{
		return this.recordingDuration;
	}

	/**
	 * Starts the audio recorder. If an existing audio file is set for appending, the new recording goes to a temp file.
	 * 
	 * @param maxLengthExceededListener This callback is invoked when the audio record exceeds the maximum length.
	 * @return the state.
	 * @throws IllegalStateException if the current state is not valid for recording, the microphone is muted or the maximum length is exceeded.
	 * @throws IOException if the media recorder could not be prepared.
	 */
	String startRecord(final MaxLengthExceededListener maxLengthExceededListener) throws IllegalStateException, IOException
	{

		if (this.currentState != StateEnum.INITIALIZED && this.currentState != StateEnum.RECORDING_PAUSED && this.currentState != StateEnum.PLAYING_PAUSED)
		{
			throw new IllegalStateException("invalid");
		}

			// If mic is muted by system, we will not allow to start recording
			if(audioManager.isMicrophoneMute())
			{
				throw new IllegalStateException("muted");
			}

		// Reset before the recorder starts so pause() cannot stop a recorder whose output file has
		// not yet been written the required number of times.
		canRecordStop = false;

		// release any existing media player
		if (this.mediaPlayer != null)
		{
			this.mediaPlayer.release();
			this.mediaPlayer = null;
		}

		// check if the recording duration exceeded the allowed maximum length
		if (this.maxLength != -1 && maxLength < this.recordingDuration)
		{
			throw new IllegalStateException("Max length exceeded");
		}

		// determine the recording path
		File file = new File(this.filePath);
		// An existing main file is never recorded over; each further segment goes to its own temp
		// file and is appended later by combineTempRecordingFiles.
		if (file.exists())
		{
			// save the actual recording
			this.currentRecordingPath = createTempFilePath(file);
		}
		else
		{
			this.currentRecordingPath = this.filePath;
		}

		// create the media recorder and set the audio source, format, temp file path and encoder
		this.mediaRecorder = new MediaRecorder();
		this.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		this.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		this.mediaRecorder.setOutputFile(this.currentRecordingPath);
		this.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

		// check if the max length has been set and set max duration
		if (this.maxLength != -1)
		{
			// Only the remaining budget is given to the recorder, e.g. maxLength 60000 and
			// recordingDuration 45000 allow 15000 ms more.
			this.mediaRecorder.setMaxDuration((int) (this.maxLength - this.recordingDuration));
		}

		this.mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener()
		{
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra)
			{
				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
				{
					// on max length exceeded set state to max length playing paused
					AudioRecorder.this.currentState = StateEnum.MAX_LENGTH_PLAYING_PAUSED;
					// release/delete the current media recorder
					AudioRecorder.this.mediaRecorder.release();
					AudioRecorder.this.mediaRecorder = null;
					// create a media player and increment the record/play duration
					try
					{
						createMediaPlayer(AudioRecorder.this.currentRecordingPath);
					}
					catch (IllegalArgumentException e)
					{
						AudioRecorder.this.clientLogger.logError("createMediaPlayer error", e);
					}
					catch (IllegalStateException e)
					{
						AudioRecorder.this.clientLogger.logError("createMediaPlayer error", e);
					}
					catch (SecurityException e)
					{
						AudioRecorder.this.clientLogger.logError("createMediaPlayer error", e);
					}
					catch (IOException e)
					{
						AudioRecorder.this.clientLogger.logError("createMediaPlayer error", e);
					}

					// Relies on createMediaPlayer having succeeded; if it failed and logged,
					// mediaPlayer is null at this point.
					AudioRecorder.this.recordingDuration += AudioRecorder.this.mediaPlayer.getDuration();
					// release/delete the media player
					AudioRecorder.this.mediaPlayer.release();
					AudioRecorder.this.mediaPlayer = null;
					// invoke the callback
					maxLengthExceededListener.maxLengthExceeded(AudioRecorder.this.currentState.name());

				}

			}
		});
		try
		{
			// prepare and start the media recorder
			this.mediaRecorder.prepare();
			// allow stopping the recorder only after the file has been written to a few times; the
			// observer is kept in a field so that it is not collected while the recorder runs
			this.fileObserver = new FileObserver(currentRecordingPath, FileObserver.MODIFY) {

				private int fileEventCounter = 0;
				@Override
				public void onEvent(int i, String s) {
					// The first two MODIFY events are skipped, so stopping is allowed only from the
					// third write onward; the flag is set and notified under recorderSyncObj so a
					// waiting pause() sees it.
					if (fileEventCounter++ >= 2)
					{
						stopWatching();
						synchronized (recorderSyncObj)
						{
							canRecordStop = true;
							recorderSyncObj.notify();
						}
					}
				}
			};
			// The observer starts watching only after start(), so writes during prepare are not
			// counted.
			this.mediaRecorder.start();
			this.fileObserver.startWatching();
		}
		catch (IOException | RuntimeException e)
		{
			// release the failed recorder; its segment was not recorded, so it is not merged
			this.mediaRecorder.release();
			this.mediaRecorder = null;
			if (this.tempFilePaths != null)
			{
				this.tempFilePaths.remove(this.currentRecordingPath);
			}
			throw e;
		}

		this.currentState = StateEnum.RECORDING;
		this.changed = true;

		return this.currentState.name();
	}

	/**
	 * Starts the audio player.
	 * 
	 * @param playCompletionListener This callback is invoked when the play completes.
	 * @return the state.
	 * @throws IllegalStateException if the current state is not valid for playing.
	 * @throws IOException if the audio file is not readable.
	 */
	String startPlay(final PlayCompletionListener playCompletionListener) throws IllegalStateException, IllegalArgumentException, SecurityException, IOException
	{
		if (this.currentState != StateEnum.RECORDING_PAUSED && this.currentState != StateEnum.PLAYING_PAUSED && this.currentState != StateEnum.MAX_LENGTH_PLAYING_PAUSED && this.currentState != StateEnum.INITIALIZED)
		{
			throw new IllegalStateException("invalid");
		}

		// A player kept from the constructor, a pause or a seek is reused so playback resumes at
		// its position; otherwise segments are merged first so the player sees the whole
		// recording.
		if (this.mediaPlayer == null)
		{
			// merge the temp audio files into one and clean up
			combineTempRecordingFiles();
			// create a media player and set to playing mode
			createMediaPlayer(this.filePath);
		}

		this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{

			@Override
			public void onCompletion(MediaPlayer player)
			{
				// Completion keeps the max-length flavour of the state so a later start stays in
				// the max-length states.
				AudioRecorder.this.currentState = AudioRecorder.this.currentState == StateEnum.MAX_LENGTH_PLAYING ? StateEnum.MAX_LENGTH_PLAYING_PAUSED : StateEnum.PLAYING_PAUSED;
				playCompletionListener.finished(AudioRecorder.this.currentState.name());
			}
		});
		this.mediaPlayer.start();

		// Set after start(); a completion arriving before this line would be overwritten back to a
		// playing state.
		this.currentState = this.currentState == StateEnum.MAX_LENGTH_PLAYING_PAUSED ? StateEnum.MAX_LENGTH_PLAYING : StateEnum.PLAYING;

		return this.currentState.name();
	}

	/**
	 * Seeks to the given play position if in play mode.
	 * 
	 * @param args a JSONArray whose first entry is the play position in milliseconds
	 * @return the state.
	 * @throws IllegalStateException if the current state is not valid for playing.
	 * @throws JSONException if the argument array does not contain a seek parameter.
	 */
	String seekPlay(JSONArray args) throws IllegalStateException, JSONException
	{
		if (this.currentState != StateEnum.PLAYING && this.currentState != StateEnum.PLAYING_PAUSED && this.currentState != StateEnum.MAX_LENGTH_PLAYING && this.currentState != StateEnum.MAX_LENGTH_PLAYING_PAUSED)
		{
			throw new IllegalStateException("invalid");
		}

		// The position is truncated to int because MediaPlayer.seekTo takes milliseconds as int.
		int playPosition = (int) args.getLong(0);

		this.mediaPlayer.seekTo(playPosition);

		return this.currentState.name();
	}

	/**
	 * Pauses the audio recording or player.
	 * 
	 * @return the state.
	 * @throws IllegalStateException if the current state is not valid for pausing.
	 * @throws IOException if the audio file is not readable.
	 */
	String pause() throws IllegalStateException, IOException
	{
		if (this.currentState != StateEnum.RECORDING &&
				this.currentState != StateEnum.PLAYING &&
				this.currentState != StateEnum.MAX_LENGTH_PLAYING)
		{
			throw new IllegalStateException("invalid");
		}

		// check if we are recording or playing
		if (this.currentState == StateEnum.RECORDING) {
			if(canRecordStop) {
				pauseRecord();
			}
			else
			{
				synchronized (recorderSyncObj) {
					if(canRecordStop) {
						pauseRecord();
					} else {
						try {
							// Waits at most one 5-second slice for the file observer; a spurious
							// wakeup or a timeout both fall through to the canRecordStop re-check
							// below, and on timeout the recorder keeps running and the state stays
							// RECORDING.
							recorderSyncObj.wait(5000);
							if(canRecordStop) {
								pauseRecord();
							} else {
								clientLogger.logError("pauseRecord -timeout");
							}
						} catch (InterruptedException e) {
							clientLogger.logError("pauseRecord -interrupt exception",e);
						}
					}
				}
			}
		}
		else
		{
			pausePlay();
		}

		return this.currentState.name();
	}

	private void pausePlay()
	{
		this.mediaPlayer.pause();
		if (this.currentState == StateEnum.PLAYING)
		{
			this.currentState = StateEnum.PLAYING_PAUSED;
		}
		else if (this.currentState == StateEnum.MAX_LENGTH_PLAYING)
		{
			this.currentState = StateEnum.MAX_LENGTH_PLAYING_PAUSED;
		}
	}

	private void pauseRecord() throws IOException{
		// stop() is only reached once the file has been written to, see the observer in
		// startRecord.
		this.mediaRecorder.stop();
		this.currentState = StateEnum.RECORDING_PAUSED;
		this.mediaRecorder.release();
		this.mediaRecorder = null;
		// The just-finished segment is opened only to read its length; it is added to
		// recordingDuration and the player is released again, so no player exists in
		// RECORDING_PAUSED.
		createMediaPlayer(this.currentRecordingPath);
		this.recordingDuration += this.mediaPlayer.getDuration();
		this.mediaPlayer.release();
		this.mediaPlayer = null;
	}
	/**
	 * Returns the pause time. For a paused record it is the start time of further recording. For a
	 * paused play, it the time where to resume the play. 
	 * 
	 * @return the pause time.
	 */
	long getPauseTime()
	{
		// In RECORDING_PAUSED the pause time is the total recorded length, which is where the next
		// segment will begin.
		if (this.currentState == StateEnum.PLAYING_PAUSED || this.currentState == StateEnum.MAX_LENGTH_PLAYING_PAUSED)
		{
			return this.mediaPlayer.getCurrentPosition();
		}
		else if (this.currentState ==  StateEnum.RECORDING_PAUSED)
		{
			return this.recordingDuration;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Returns a value indicating if the audio record has been changed.
	 * 
	 * @return a value indicating if the audio record has been changed.
	 */
	boolean isChanged()
	{
		return this.changed;
	}

	/**
	 * Closes the recorder and merges the record files into one file.
	 * 
	 * @return the state.
	 * @throws IllegalStateException if the current state is not valid for closing.
	 * @throws IOException if the audio files are not readable or could not be merged.
	 */
	String close() throws IllegalStateException, IOException
	{
		// Running states are rejected; onSuspend pauses them first so close can proceed.
		if (this.currentState != StateEnum.INITIALIZED && 
				this.currentState != StateEnum.RECORDING_PAUSED && 
				this.currentState != StateEnum.PLAYING_PAUSED &&
				this.currentState != StateEnum.MAX_LENGTH_PLAYING_PAUSED)
		{
			throw new IllegalStateException("invalid");
		}

		// check if we have a media player and release it
		if(this.mediaPlayer != null)
		{
			this.mediaPlayer.release();
			this.mediaPlayer = null;
		}
		// merge the temp audio files into one and clean up
		combineTempRecordingFiles();

		this.currentState = StateEnum.CLOSED;

		return this.currentState.name();
	}

	/********************************* Private **************************************/

	private String createTempFilePath(File mainFile)
	{
		if (this.tempFilePaths == null)
		{
			this.tempFilePaths = new ArrayList<String>();
		}
		// Names are indexed by list size, so temp_0.mp4, temp_1.mp4 and so on follow recording
		// order and that order is kept when appending.
		String tempFilePath = mainFile.getParentFile().getAbsolutePath() + "/temp_" + this.tempFilePaths.size() + "." + "mp4";
		this.tempFilePaths.add(tempFilePath);

		return tempFilePath;
	}

	private String generateFilePath(Context context)
	{
		String path = context.getFilesDir().getAbsolutePath();
		// The current time in milliseconds makes the file name differ between recorders created at
		// different instants.
		path += "/" + VoiceRecording.FILE_DIRECTORY + "/" + "recording" + "-" + new Date().getTime() +"."+ "mp4";
		return path;
	}

	private void combineTempRecordingFiles() throws IOException
	{
		// With no temp files, the single recording file is already complete.
		if (this.tempFilePaths == null)
		{
			return;
		}

		File recordingFile = new File(this.filePath);
		List<Track> audioTracks = new LinkedList<Track>();
		Movie audio = MovieCreator.build(this.filePath);

		// add the original audio tracks
		for (Track t : audio.getTracks()) {
			// Only tracks whose handler is "soun" are kept, so any non-audio track is dropped from
			// the merged file.
			if (t.getHandler().equals("soun")) {
				audioTracks.add(t);
			}
		}

		// add the audio tracks of the temp files
		for (String tempFilePath : this.tempFilePaths) {
			audio = MovieCreator.build(tempFilePath);
			for (Track t : audio.getTracks()) {
				if (t.getHandler().equals("soun")) {
					audioTracks.add(t);
				}
			}
		}
		// combine it all together
		Movie result = new Movie();
		// With no audio tracks an empty movie is still written and replaces the original.
		if (audioTracks.size() > 0) {
			result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
		}
		Container basicContainer = new DefaultMp4Builder().build(result);
		FileOutputStream fos = null;
		try {
			// The merge is written to out.mp4 beside the recording and only then renamed over it;
			// the temp files and original are deleted first, so a failure after deletion can leave
			// only out.mp4.
			String outPath = recordingFile.getParentFile().getAbsolutePath() + "/out." + "mp4";
			File outFile = new File(outPath);
			fos = new FileOutputStream(outFile);
			basicContainer.writeContainer(fos.getChannel());
			
			// remove the temp files
			for (String tempFilePath: tempFilePaths) {
				File tempFile = new File(tempFilePath);
				if(!tempFile.delete()) {
					throw new IOException("Can't delete temp file: " + tempFile.getAbsolutePath());
				}
			}
			// Cleared after the temp files are deleted, so a later call returns early instead of
			// merging again.
			tempFilePaths = null;
			
			// remove the original file
			if(!recordingFile.delete()) {
				throw new IOException("Can't delete orig file: " + recordingFile.getAbsolutePath());
			}			
			
			// put the out file to original file path
			if(!outFile.renameTo(recordingFile)) {
				throw new IOException("Can't rename out file to orig file: " + outFile.getAbsolutePath() + "->" + recordingFile );				
			}
		}
		finally
		{
			if(fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					clientLogger.logWarning("IOException closing FileOutputStream: " + e.getLocalizedMessage());
				}
				fos = null;
			}
		}
	}

	/**
	 * Creates a media player
	 * 
	 * @param filePath A path to the audio file.
	 * @throws IOException On error in opening the file.
	 * @throws SecurityException File is inaccessible.
	 * @throws IllegalStateException A media player cannot be instantiated.
	 * @throws IllegalArgumentException File path cannot be used by the underlying mediaplayer object.
	 */
	private void createMediaPlayer(String filePath) throws IOException, IllegalArgumentException, IllegalStateException, SecurityException
	{
		// On any setup failure the player is released and the field reset to null before
		// rethrowing, so callers never hold a half-prepared player.
		this.mediaPlayer = new MediaPlayer();
		try
		{
			this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			this.mediaPlayer.setDataSource(filePath);
			this.mediaPlayer.prepare();
		}
		catch (IllegalArgumentException e)
		{
			this.mediaPlayer.release();
			this.mediaPlayer = null;
			throw e;
		}
		catch (IllegalStateException e)
		{
			this.mediaPlayer.release();
			this.mediaPlayer = null;
			throw e;
		}
		catch (SecurityException e)
		{
			this.mediaPlayer.release();
			this.mediaPlayer = null;
			throw e;
		}
		catch (IOException e)
		{
			this.mediaPlayer.release();
			this.mediaPlayer = null;
			throw e;
		}
	}

	/**
	 * Cleans up the recorder.
	 * 
	 * @param context The activity's context.
	 */
	void onSuspend(Context context)
	{
		// check if we are recording or playing and pause
		if (this.currentState == StateEnum.RECORDING || this.currentState == StateEnum.PLAYING || this.currentState == StateEnum.MAX_LENGTH_PLAYING)
		{
			try
			{
				pause();
			}
			catch (IllegalStateException e)
			{
				clientLogger.logError("onResume - pause - error", e);
			}
			catch (IOException e)
			{
				clientLogger.logError("onResume -pause - error", e);
			}
		}
		// close the recorder
		try
		{
			close();
		}
		catch (IllegalStateException e)
		{
			clientLogger.logError("onResume - close - error", e);
		}
		catch (IOException e)
		{
			clientLogger.logError("onResume - close - error", e);
		}
		// encrypt the file
		if (this.changed) {
			EncryptedStorage.encryptFileNative(this.filePath, this.encryptionKey);
		}

		// remove file from storage
		File fdel = new File(this.filePath);
		// The plain file is deleted whether or not it was encrypted above.
		fdel.delete();
	}
}
