/*
 * Exposes Android speech recognition to Lua as a library with init, startRecording, stopRecording
 * and isRecording functions. init stores a Lua listener reference and a task dispatcher.
 * startRecording then builds a recognizer and intent on the UI thread and can mute the music
 * stream. SpeechRecognitionListener turns recognizer callbacks into LuaCallBackListenerTask
 * objects, which the dispatcher runs on the Lua runtime to fire "voiceToText" events. The
 * mIslistening and stopAllAudio flags are shared by the Lua functions, the UI-thread runnables and
 * the callbacks, and init must run before recording because every callback sends through
 * dispatcher.
 */
package plugin.voiceToText;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

// This corresponds to the name of the Lua library,
// e.g. [Lua] require "plugin.library"
public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	private static final String EVENT_NAME = "voiceToText";
	/**
	 * Registry reference to the Lua listener function; while it is REFNIL, queued events are
	 * dropped instead of dispatched.
	 */
	private int myListener = CoronaLua.REFNIL;
	private Intent  mSpeechRecognizerIntent;
	private SpeechRecognizer mSpeechRecognizer;
	private CoronaRuntimeTaskDispatcher dispatcher;
	/**
	 * Set by startRecording and onReadyForSpeech, and cleared by stopRecording, onEndOfSpeech and
	 * onError; it keeps a second startRecording from starting while one is active.
	 */
	private boolean mIslistening = false;
	/**
	 * Records that this plugin muted the music stream, so the stream is unmuted only when the
	 * plugin muted it, and only once.
	 */
	private boolean stopAllAudio = false;
	private AudioManager manager;
	/**
	 * Creates a new Lua interface to this plugin.
	 */
	public LuaLoader()
	{
		Context context = CoronaEnvironment.getApplicationContext();
		manager= (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// Set up this plugin to listen for Corona runtime events to be received by methods
		// onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
		CoronaEnvironment.addRuntimeListener(this);
	}

	/**
	 * Called when this plugin is being loaded via the Lua require() function.
	 * @param L Reference to the Lua state that the require() function was called from.
	 * @return Returns the number of values that the require() function will return.
	 *         <p>
	 *         Expected to return 1, the library that the require() function is loading.
	 */
	@Override
	public int invoke(LuaState L)
	{
		// Register this plugin into Lua with the following functions.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new init(),
				new startRecording(),
				new stopRecording(),
				new isRecording()
		};
		// Argument 1 of require is the module name, so the functions are registered under whatever
		// name Lua required.
		String libName = L.toString( 1 );
		L.register(libName, luaFunctions);

		// Returning 1 indicates that the Lua require() function will return the above Lua library.
		return 1;
	}

	private int fListener = CoronaLua.REFNIL;

	@Override
	public void onLoaded(CoronaRuntime runtime) {
	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {
	}

	@Override
	public void onResumed(CoronaRuntime runtime) {
	}

	@Override
	public void onExiting(CoronaRuntime runtime) {
		// Resetting to REFNIL after release makes any task still queued skip dispatch instead of
		// using a freed reference.
		CoronaLua.deleteRef( runtime.getLuaState(), myListener );
		myListener = CoronaLua.REFNIL;
	}
	@SuppressWarnings("unused")
	private class init implements com.naef.jnlua.NamedJavaFunction {

		@Override
		public int invoke(LuaState L) {

			// The previous reference is released first, so calling init again replaces the
			// listener instead of keeping the old one registered.
			CoronaLua.deleteRef( L, myListener );
			// If the first argument is not a listener, recording still works but every event is
			// dropped.
			if (CoronaLua.isListener( L, 1, EVENT_NAME )){
				myListener =  CoronaLua.newRef( L, 1 );
			}
			else {
				myListener =  CoronaLua.REFNIL;
			}
			// The recognition callbacks send all events through this dispatcher, so init has to be
			// called before startRecording.
			dispatcher = new CoronaRuntimeTaskDispatcher(L);
			return 0;
		}

		@Override
		public String getName() {
			return "init";

		}

	}
	@SuppressWarnings("unused")
	private class startRecording implements com.naef.jnlua.NamedJavaFunction {

		@Override
		public int invoke(LuaState L) {

			// While already listening, the call does nothing and returns no values. The flag is
			// set before the UI-thread work, so a second call made in the meantime is ignored too.
			if (!mIslistening) {
				mIslistening = true;

				String myLan = null;
				boolean muteAudio = false;
				boolean hasCompleteSilence = false;
				double completeSilence = 0;
				boolean hasMinimumLength = false;
				double minimumLength = 0;
				boolean hasPossiblyCompleteSilence = false;
				double possiblyCompleteSilence = 0;


				// Arguments are optional and are read by type, so a wrong type counts as absent: 1
				// is the language, 2 is the mute flag, and 3 to 5 are millisecond limits. For
				// example, startRecording("en-US", true, 2000) sets the language, mutes music and
				// sets complete silence to 2000 ms, leaving the other two limits to the
				// recognizer.
				if ( L.isString( 1 ) ) {
					myLan = L.toString( 1 );
				}
				if ( L.isBoolean( 2 ) ) {
					muteAudio = L.checkBoolean(2);
				}
				if ( L.isNumber(3)) {
					hasCompleteSilence = true;
					completeSilence = L.toNumber(3);
				}
				if ( L.isNumber(4)) {
					hasMinimumLength = true;
					minimumLength = L.toNumber(4);
				}
				if ( L.isNumber(5)) {
					hasPossiblyCompleteSilence = true;
					possiblyCompleteSilence = L.toNumber(5);
				}


				Context context = CoronaEnvironment.getApplicationContext();
				CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
				// These are copied into final locals so the anonymous Runnable can capture them.
				final String myLanguage = myLan;
				final boolean myMute = muteAudio;
				final double possiblyCompleteSilenceMillis = possiblyCompleteSilence;
				final double minimumLengthMillis = minimumLength;
				final double completeSilenceMillis = completeSilence;
				final boolean usePossiblyCompleteSilence = hasPossiblyCompleteSilence;
				final boolean useMinimumLength = hasMinimumLength;
				final boolean useCompleteSilence = hasCompleteSilence;
				// Android requires the SpeechRecognizer to be created and driven on the main
				// thread.
				activity.runOnUiThread(new  Runnable(){

					public void run() {

						// Any earlier recognizer is destroyed before a new one is made, so only
						// one is active.
						if (mSpeechRecognizer != null) {
							mSpeechRecognizer.destroy();
						}
						mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
						mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
						mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
								RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
						if ( myLanguage != null ) {
							mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, myLanguage);
						} else {
							// Locale.toString gives the underscore form, e.g. "en_US".
							String lan = Locale.getDefault().toString();
							mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lan);
						}
						if (myMute) {	// mute audio
							manager.setStreamMute(AudioManager.STREAM_MUSIC, true);
							stopAllAudio = true;
						}
						mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
								context.getPackageName());
						if (useCompleteSilence) {
							// Fractional values are truncated by the casts, so 1500.9 becomes 1500
							// ms. This extra is passed as an int, the other two as longs.
							mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, (int) completeSilenceMillis);
						}
						if (useMinimumLength) {
							mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, (long) minimumLengthMillis);
						}
						if (usePossiblyCompleteSilence) {
							mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, (long) possiblyCompleteSilenceMillis);
						}
						// Partial results make onPartialResults fire "speech" events while the
						// user is still talking.
						mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

						SpeechRecognitionListener listener = new SpeechRecognitionListener();
						mSpeechRecognizer.setRecognitionListener(listener);
						mSpeechRecognizer.startListening(mSpeechRecognizerIntent);}
				});

			}
			return 0;
		}

		@Override
		public String getName() {
			return "startRecording";
		}

	}
	@SuppressWarnings("unused")
	private class isRecording implements com.naef.jnlua.NamedJavaFunction {

		@Override
		public int invoke(LuaState L) {
			L.pushBoolean(mIslistening);
			return 1;

		}

		@Override
		public String getName() {
			return "isRecording";
		}

	}
	@SuppressWarnings("unused")
	private class stopRecording implements com.naef.jnlua.NamedJavaFunction {

		@Override
		public int invoke(LuaState L) {
			if (mSpeechRecognizer != null) {
				mIslistening =  false;
				CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
				activity.runOnUiThread(new  Runnable(){
					public void run() {
						// The stream is unmuted only if startRecording muted it. stopListening is
						// followed by cancel.
						if (stopAllAudio) {
							manager.setStreamMute(AudioManager.STREAM_MUSIC, false);
							stopAllAudio = false;
						}
						mSpeechRecognizer.stopListening();
						mSpeechRecognizer.cancel();
					}
				});
			}

			return 0;
		}

		@Override
		public String getName() {
			return "stopRecording";
		}

	}

	protected class SpeechRecognitionListener implements RecognitionListener
	{

		@Override
		public void onBeginningOfSpeech()
		{
		}

		@Override
		public void onBufferReceived(byte[] buffer)
		{

		}

		@Override
		public void onEndOfSpeech() {
			// Ending speech clears the flag and reports response = "stopped" to Lua.
			mIslistening =  false;
			LuaCallBackListenerTask task = new LuaCallBackListenerTask("response","stopped", null, null);
			// The delayed unmute runs on the Timer's own thread one second later, after the
			// "stopped" task is sent.
			Timer timer = new Timer();
			// Unmute the music stream one second after speech ends
			timer.schedule(new TimerTask() {

				public void run() {
					if (stopAllAudio) {
						manager.setStreamMute(AudioManager.STREAM_MUSIC, false); 
						stopAllAudio = false; 
					}
				}


			}, 1000);		
			dispatcher.send(task);

		}
		// A speech timeout (error 6) is reported as "stopped" rather than as an error
		@Override
		public void onError(int error)
		{
			if (error != 0) {
				// Without an end of speech, nothing else ends the recording or undoes its mute.
				if (mIslistening && stopAllAudio) {
					manager.setStreamMute(AudioManager.STREAM_MUSIC, false);
					stopAllAudio = false;
				}
				mIslistening =  false;
				if (error==SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
					LuaCallBackListenerTask task = new LuaCallBackListenerTask("response","stopped", null, null);
					dispatcher.send(task);
				} else {
					// Other codes reach Lua as response = "error", with the code in an "error"
					// field that executeUsing converts back to a number.
					LuaCallBackListenerTask task = new LuaCallBackListenerTask("response","error","error",Integer.toString(error));
					dispatcher.send(task);	
				}
			}
		}

		@Override
		public void onEvent(int eventType, Bundle params)
		{

		}

		@Override
		public void onPartialResults(final Bundle results)
		{
			// Only the first candidate is sent. A null or empty list sends nothing.
			ArrayList<String> matches = results
					.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			if (matches == null || matches.isEmpty()) {
				return;
			}
			LuaCallBackListenerTask task = new LuaCallBackListenerTask("speech",matches.get(0), null, null);
			dispatcher.send(task);
		}

		@Override
		public void onReadyForSpeech(Bundle arg0)
		{

			// The recognizer is ready to hear input, so Lua gets response = "started".
			mIslistening =  true;		
			LuaCallBackListenerTask task = new LuaCallBackListenerTask("response","started", null, null);
			dispatcher.send(task);

		}

		@Override
		public void onResults(Bundle results)
		{

			ArrayList<String> matches = results
					.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			if (matches == null || matches.isEmpty()) {
				return;
			}
			// Final results use the same "speech" field as partial ones, so a Lua listener gets
			// the last text as one more "speech" event.
			LuaCallBackListenerTask task = new LuaCallBackListenerTask("speech",matches.get(0), null, null);
			dispatcher.send(task);
		}

		@Override
		public void onRmsChanged(float rmsdB)
		{

		}

	}
	private class LuaCallBackListenerTask implements CoronaRuntimeTask
	{
		private String fResult = null;
		private String fType = null;
		private String fResult2 = null;
		private String fType2 = null;

		/**
		 * The second pair is kept only when ltype2 is non-null. result2 must then parse as a
		 * number, because executeUsing reads it with Double.valueOf.
		 */
		public LuaCallBackListenerTask(String ltype,String result, String ltype2, String result2) {
			fResult = result;
			fType = ltype;
			if (ltype2!=null){
				fResult2 = result2;
				fType2 = ltype2;
			}
		}

		@Override
		public void executeUsing(CoronaRuntime runtime) {
			try {
				LuaState L = runtime.getLuaState();
				// REFNIL marks "no listener", from init or after exit, so every event is dropped. The
				// type/value pairs become fields of one event table named by EVENT_NAME.
				if (CoronaLua.REFNIL!=myListener){
					CoronaLua.newEvent( L, EVENT_NAME );
					L.pushString(fResult);
					L.setField(-2, fType);
					if (fType2!=null){
						// For example, an error string "7" becomes the number 7 in the event.
						L.pushNumber (Double.valueOf(fResult2));
						L.setField(-2, fType2);
					}
					// The event table is passed to the listener, and no return values are
					// requested.
					CoronaLua.dispatchEvent( L, myListener, 0 );
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
