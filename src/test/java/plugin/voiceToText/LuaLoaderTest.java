/*
 * Tests the plugin.voiceToText Lua library through the Corona runtime stubs, with Robolectric's
 * shadow speech recognizer faking the platform's callbacks. setUp requires the plugin in a fresh
 * runtime and registers a Lua listener that appends one string per event to a global events table.
 * Each test drives the library through lua() and fires recognizer callbacks. It then reads back,
 * through events(), what reached Lua once the main looper has run. The AudioManager from the same
 * activity lets tests check the music-stream mute that the recording calls may set or undo.
 */
package plugin.voiceToText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaRuntime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.LuaValue;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	private CoronaRuntime runtime;
	private AudioManager audio;

	@Before
	public void setUp() {
		CoronaActivity activity = Robolectric.buildActivity(CoronaActivity.class).setup().get();
		audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		runtime = new CoronaRuntime(activity);
		// Each event is recorded as its response, or as 'speech=' plus its speech, with '=' and
		// the error appended when there is one. A response 'error' with error 7 is recorded as
		// 'error=7'. The assert makes a misnamed event, or an error that is not a number, raise a
		// Lua error instead of being recorded.
		lua("v = require 'plugin.voiceToText'; events = {}\n"
				+ "function listener(e)\n"
				+ "  assert(e.name == 'voiceToText' and (e.error == nil or type(e.error) == 'number'))\n"
				+ "  events[#events + 1] = (e.response or 'speech=' .. e.speech) .. (e.error and '=' .. e.error or '')\n"
				+ "end\n"
				+ "v.init(listener)");
	}

	private LuaValue lua(String code) {
		// The chunk is compiled against the runtime's globals and run. Its first return value
		// comes back, which is nil for code with no return.
		return runtime.getLuaState().globals.load(code).call();
	}

	/** Runs the queued events, then reads back what the Lua listener got. */
	private String events() {
		// Idling runs everything posted to the main looper, so events the plugin sent through the
		// task dispatcher are delivered before the table is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Joins the strings with commas, as in "started,speech=hello", and empties the table so
		// the next call sees only newer events.
		return lua("local got = table.concat(events, ','); events = {}; return got").tojstring();
	}

	private static ShadowSpeechRecognizer recognizer() {
		// Always the recognizer created last, so tests compare identities to tell whether a call
		// made a new one.
		return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
	}

	private static Bundle results(String... words) {
		Bundle bundle = new Bundle();
		// With no words this gives an empty result list, which the tests use to check that nothing
		// is reported.
		bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
		return bundle;
	}

	private boolean recording() {
		return lua("return v.isRecording()").toboolean();
	}

	private boolean muted() {
		return audio.isStreamMute(AudioManager.STREAM_MUSIC);
	}

	@Test
	public void requireReturnsTheLibrary() {
		assertEquals("function function function function",
				lua("return type(v.init) .. ' ' .. type(v.startRecording) .. ' ' .. type(v.stopRecording) .. ' ' .. type(v.isRecording)").tojstring());
	}

	@Test
	public void initTakesAFunctionOrTableListenerAndDropsEventsOtherwise() {
		lua("v.startRecording()");
		recognizer().triggerOnReadyForSpeech(new Bundle());
		assertEquals("started", events());

		// A table listener is called as t.voiceToText(t, e), the field being named after the
		// event, so got becomes 'started' while the events table stays empty.
		lua("t = {voiceToText = function(self, e) got = self == t and e.response end}; v.init(t)");
		recognizer().triggerOnReadyForSpeech(new Bundle());
		assertEquals("", events());
		assertEquals("started", lua("return got").tojstring());

		// A string is not a listener, so later events are dropped and got stays nil.
		lua("got = nil; v.init('no listener')");
		recognizer().triggerOnReadyForSpeech(new Bundle());
		assertEquals("", events());
		assertTrue(lua("return got").isnil());
	}

	@Test
	public void startRecordingListensWithTheGivenSettings() {
		// The arguments are the language, the mute flag, then the complete-silence, minimum-length
		// and possibly-complete-silence times in milliseconds.
		lua("v.startRecording('fr-FR', true, 2000, 3000, 1500)");
		Intent intent = recognizer().getLastRecognizerIntent();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, intent.getAction());
		assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
		assertEquals("fr-FR", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), intent.getStringExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE));
		assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
		// The first time is read as an int extra and the other two as long extras, which pins the
		// extra types the plugin must use, since a getter of the other type returns the default 0.
		assertEquals(2000, intent.getIntExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 0));
		assertEquals(3000, intent.getLongExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 0));
		assertEquals(1500, intent.getLongExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 0));
		assertTrue(muted());
	}

	@Test
	public void startRecordingKeepsDefaultsForArgumentsOfTheWrongTypeAndIgnoresASecondCall() {
		// Every argument has the wrong type: a table for the language, a string for the flag, and
		// a string, a boolean and a table for the times. So the default locale is used, no timing
		// extra is added, and nothing is muted.
		lua("v.startRecording({}, 'yes', 'soon', true, {})");
		SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		Intent intent = recognizer().getLastRecognizerIntent();
		assertEquals(Locale.getDefault().toString(), intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		assertFalse(intent.hasExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS));
		assertFalse(intent.hasExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS));
		assertFalse(intent.hasExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS));
		assertFalse(muted());

		// While recording, a second call makes no new recognizer and does not mute, even with the
		// flag true.
		lua("v.startRecording('de-DE', true)");
		assertSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		assertFalse(muted());
	}

	@Test
	public void isRecordingIsTrueFromStartUntilStopOrTheEndOfSpeech() {
		assertFalse(recording());
		lua("v.startRecording()");
		SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		assertTrue(recording());
		lua("v.stopRecording()");
		assertFalse(recording());
		lua("v.startRecording()");
		// By the time a new recording has started, the first recognizer has been destroyed.
		assertTrue(shadowOf(first).isDestroyed());
		// The end of speech alone ends the recording, with no stopRecording call.
		recognizer().triggerOnEndOfSpeech();
		assertFalse(recording());
	}

	@Test
	public void stopRecordingUndoesItsMute() {
		lua("v.startRecording('en-US', true)");
		lua("v.stopRecording()");
		assertFalse(muted());
	}

	@Test
	public void stopRecordingLeavesAMuteSetElsewhere() {
		// The mute is set before any recording, so stopRecording must restore only a mute it set
		// itself, both with no recording and after one started without the flag.
		audio.setStreamMute(AudioManager.STREAM_MUSIC, true);
		lua("v.stopRecording()");
		assertTrue(muted());
		lua("v.startRecording(); v.stopRecording()");
		assertTrue(muted());
	}

	@Test
	public void recognizerEventsReachTheListener() {
		lua("v.startRecording()");
		recognizer().triggerOnReadyForSpeech(new Bundle());
		// An empty result list gives no event, and of several candidates only the first is passed
		// on, e.g. "hello" from hello and yellow.
		recognizer().triggerOnPartialResults(results());
		recognizer().triggerOnPartialResults(results("hello", "yellow"));
		recognizer().triggerOnResults(new Bundle());
		recognizer().triggerOnResults(results("hello world", "yellow world"));
		recognizer().triggerOnEndOfSpeech();
		// Ready for speech is reported as 'started' and end of speech as 'stopped'.
		assertEquals("started,speech=hello,speech=hello world,stopped", events());
	}

	@Test
	public void aSpeechTimeoutStopsOtherErrorsAreReportedAndZeroIsDropped() {
		lua("v.startRecording('en-US', true)");
		// A speech timeout ends the recording and undoes the mute, reporting 'stopped'.
		// ERROR_NO_MATCH, 7 in Android, is reported with its code, and code 0 produces no event.
		recognizer().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
		assertFalse(recording());
		assertFalse(muted());
		recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		recognizer().triggerOnError(0);
		assertEquals("stopped,error=7", events());
	}

	@Test
	public void theMuteIsUndoneOneSecondAfterTheEndOfSpeech() throws InterruptedException {
		lua("v.startRecording('en-US', true)");
		// Unlike a timeout, the end of speech leaves the mute in place for now.
		recognizer().triggerOnEndOfSpeech();
		assertTrue(muted());
		// Two seconds leaves a one-second margin past the delay before the mute is undone.
		Thread.sleep(2000);
		assertFalse(muted());
	}

	@Test
	public void noEventReachesTheListenerAfterExit() {
		lua("v.startRecording()");
		// exit tells the runtime listeners the plugin registered and then clears them, after which
		// a recognizer callback must deliver nothing.
		runtime.exit();
		recognizer().triggerOnReadyForSpeech(new Bundle());
		assertEquals("", events());
	}
}
